package unnamed;

/**
 * An instruction of a call site that can raise a value, by program counter. Equal counters give
 * equal keys.
 */
public final class CallSiteKey {
    public final int programCounter;

    public CallSiteKey(final int programCounter) {
        this.programCounter = programCounter;
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof CallSiteKey && this.programCounter == ((CallSiteKey) other).programCounter;
    }

    @Override
    public int hashCode() {
        return this.programCounter;
    }
}
