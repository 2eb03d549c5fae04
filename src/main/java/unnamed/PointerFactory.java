package unnamed;

/**
 * Makes the nodes that stand for every object of a class, or with object nodes on, for one value.
 */
public final class PointerFactory {
    private final AnalysisOptions options;

    private final ClassHierarchy classHierarchy;

    public PointerFactory(final AnalysisOptions options, final ClassHierarchy classHierarchy) {
        this.options = options;
        this.classHierarchy = classHierarchy;
    }

    /**
     * The objects raised at a site are told apart by class alone.
     */
    public Filter newSelectorNode(final CallSite callSite, final CallSiteKey valueKey, final ReferenceKey referenceKey) {
        return new PointerNode(classHierarchy.lookupClass(referenceKey));
    }

    /**
     * The value is kept only with object nodes, as DefaultNodeFactory keeps tags.
     */
    public Filter newValueNode(final Object value, final ReferenceKey referenceKey) {
        if (options.objectNodes) {
            return new ObjectPointerNode<>(value, classHierarchy.lookupClass(referenceKey));
        }
        return new PointerNode(classHierarchy.lookupClass(referenceKey));
    }
}
