package unnamed;

/**
 * Shared results of ContextSelector.resolveSummary.
 */
public final class ContextResults {

    /**
     * No argument position is read.
     */
    public static final ContextResult EMPTY = new ContextResult();

    private ContextResults() {
    }
}
