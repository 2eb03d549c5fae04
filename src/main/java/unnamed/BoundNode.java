package unnamed;

/**
 * An allocation whose first operand, its length, is the constant 0.
 */
public class BoundNode extends DefaultNode {

    public BoundNode(final CallSite callSite, final ProgramPoint programPoint, final ClassInfo info) {
        super(callSite, programPoint, info);
    }
}
