package unnamed;

/**
 * The object allocated at a program point of a call site.
 */
public class DefaultNode implements Filter {
    public final CallSite callSite;
    public final ProgramPoint programPoint;
    public final ClassInfo info;

    public DefaultNode(final CallSite callSite, final ProgramPoint programPoint, final ClassInfo info) {
        this.callSite = callSite;
        this.programPoint = programPoint;
        this.info = info;
    }

    @Override
    public ClassInfo getClassInfo() {
        return info;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + this.callSite + "," + this.programPoint + "," + this.info + "]";
    }
}
