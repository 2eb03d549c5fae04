package unnamed;

/**
 * A place in the analysed program: the caller's signature, the context it is analysed in and
 * the table of its instructions.
 */
public final class CallSite {
    private final String node;
    private final ContextHandle selector;
    private final CallSiteTable callSiteTable;

    public CallSite(final String node, final ContextHandle selector, final CallSiteTable callSiteTable) {
        this.node = node;
        this.selector = selector;
        this.callSiteTable = callSiteTable;
    }

    public String getNode() {
        return node;
    }

    public ContextHandle getSelector() {
        return selector;
    }

    public CallSiteTable getCallSiteTable() {
        return callSiteTable;
    }
}
