package unnamed;

/**
 * The depth-limit step of the pipeline GraphUtils.buildPipeline builds (when maxDepth is above 0).
 */
public final class LimitSelector implements PipelineSelector {
    public final AnalysisOptions options;
    public final ContextCache cache;

    public LimitSelector(final AnalysisOptions options, final ContextCache cache) {
        this.options = options;
        this.cache = cache;
    }
}
