package unnamed;

/**
 * The class of an allocation with several dimensions, as DefaultNodeFactory.newIndexedNode
 * looks it up.
 */
public class ParamInfo extends ClassInfo {

    public ParamInfo(final ReferenceKey reference) {
        super(reference);
    }
}
