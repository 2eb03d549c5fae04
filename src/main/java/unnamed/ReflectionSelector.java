package unnamed;

/**
 * The reflection step of the pipeline GraphUtils.buildPipeline builds.
 */
public final class ReflectionSelector implements PipelineSelector {
}
