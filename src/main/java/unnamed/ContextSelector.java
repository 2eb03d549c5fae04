package unnamed;

/**
 * Picks the context a callee is analysed in at a call site.
 */
public interface ContextSelector {

    /**
     * The context of callee when called from site in the request's context, or null when this
     * selector has none for it. previous holds the nodes of the call's arguments, the receiver
     * first.
     */
    ContextHandle resolveCall(CallSite site, RequestContext ctx, MethodInfo callee, Filter[] previous);

    /**
     * The argument positions whose nodes this selector reads when picking a context at site.
     */
    ContextResult resolveSummary(CallSite site, RequestContext ctx);
}
