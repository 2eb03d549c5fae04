package unnamed;

/**
 * The exception step of the pipeline GraphUtils.buildPipeline builds.
 */
public final class ExceptionSelector implements PipelineSelector {
}
