package unnamed;

/**
 * Makes the nodes (abstract objects) of the analysis.
 */
public interface NodeFactory {

    /**
     * The node of the object allocated at programPoint in callSite, or null when nothing is known
     * of it.
     */
    Filter newNode(CallSite callSite, ProgramPoint programPoint);

    /**
     * The node of dimension index of the array allocated at programPoint in callSite, or null.
     */
    Filter newIndexedNode(CallSite callSite, ProgramPoint programPoint, int index);

    /**
     * The node of a constant tag of the referenced class.
     */
    <T> Filter newPointerNode(ReferenceKey referenceKey, T tag);

    /**
     * The node of an object of the referenced class raised at valueKey in callSite.
     */
    Filter newSelectorNode(CallSite callSite, CallSiteKey valueKey, ReferenceKey referenceKey);

    /**
     * The node of value, an object of the referenced class.
     */
    Filter newValueNode(Object value, ReferenceKey referenceKey);
}
