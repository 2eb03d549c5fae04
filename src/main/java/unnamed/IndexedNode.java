package unnamed;

/**
 * One part of an allocation, told apart by its index (for arrays, the dimension).
 */
public class IndexedNode<I> extends DefaultNode {
    public final I index;

    public IndexedNode(final CallSite callSite, final ProgramPoint programPoint, final ClassInfo info, final I index) {
        super(callSite, programPoint, info);
        this.index = index;
    }
}
