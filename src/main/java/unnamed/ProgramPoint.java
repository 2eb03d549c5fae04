package unnamed;

/**
 * A point in a method's code, by program counter. Equal counters give equal points.
 */
public final class ProgramPoint {
    public final int programCounter;

    public ProgramPoint(final int programCounter) {
        this.programCounter = programCounter;
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof ProgramPoint && this.programCounter == ((ProgramPoint) other).programCounter;
    }

    @Override
    public int hashCode() {
        return this.programCounter;
    }
}
