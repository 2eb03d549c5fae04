package unnamed;

/**
 * A step of the selector pipeline GraphUtils.buildPipeline puts together.
 */
public interface PipelineSelector {
}
