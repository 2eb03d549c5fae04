package unnamed;

/**
 * The base step of the pipeline GraphUtils.buildPipeline builds, innermost.
 */
public final class BaseSelector implements PipelineSelector {
}
