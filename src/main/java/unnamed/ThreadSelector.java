package unnamed;

/**
 * The thread step of the pipeline GraphUtils.buildPipeline builds.
 */
public final class ThreadSelector implements PipelineSelector {
}
