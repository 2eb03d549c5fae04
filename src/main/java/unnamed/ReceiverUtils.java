package unnamed;

/**
 * Follows contexts back to the sites they came from.
 */
public final class ReceiverUtils {

    private ReceiverUtils() {
    }

    /**
     * Walks back from selector, through the site that allocated a receiver (ReceiverSelector) or
     * the caller site (ArrayContentSelector), to the nearest such site of node itself. Returns null
     * when the walk reaches another kind of context, or a receiver not allocated at a site, first.
     */
    public static CallSite resolve(final String node, ContextHandle selector) {
        while (true) {
            final CallSite site;
            if (selector instanceof ReceiverSelector) {
                final Filter receiver = ((ReceiverSelector) selector).receiver;
                if (!(receiver instanceof DefaultNode)) {
                    return null;
                }
                site = ((DefaultNode) receiver).callSite;
            } else if (selector instanceof ArrayContentSelector) {
                site = ((ArrayContentSelector) selector).caller;
            } else {
                return null;
            }
            if (site.getNode().equals(node)) {
                return site;
            }
            selector = site.getSelector();
        }
    }
}
