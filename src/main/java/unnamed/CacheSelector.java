package unnamed;

/**
 * The cache step of the pipeline GraphUtils.buildPipeline builds, outermost.
 */
public final class CacheSelector implements PipelineSelector {
}
