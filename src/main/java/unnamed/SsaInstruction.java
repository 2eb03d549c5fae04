package unnamed;

/**
 * An instruction and the value numbers of its operands.
 */
public final class SsaInstruction {
    private final int[] uses;

    public SsaInstruction(final int... uses) {
        this.uses = uses.clone();
    }

    /**
     * The value number of operand i.
     */
    public int getUse(final int i) {
        return uses[i];
    }
}
