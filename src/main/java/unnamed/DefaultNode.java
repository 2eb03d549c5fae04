package unnamed;

/**
 * The object allocated at a program point of a call site.
 */
public class DefaultNode implements Filter {
    public final CallSite callSite;
    public final ProgramPoint programPoint;
    private final ClassInfo info;

    public DefaultNode(final CallSite callSite, final ProgramPoint programPoint, final ClassInfo info) {
        this.callSite = callSite;
        this.programPoint = programPoint;
        this.info = info;
    }

    @Override
    public ClassInfo getClassInfo() {
        return info;
    }
}
