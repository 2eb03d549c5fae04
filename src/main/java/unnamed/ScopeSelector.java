package unnamed;

/**
 * The scope step of the pipeline GraphUtils.buildPipeline builds, over a class hierarchy.
 */
public final class ScopeSelector implements PipelineSelector {
    public final ClassHierarchy nodes;

    public ScopeSelector(final ClassHierarchy nodes) {
        this.nodes = nodes;
    }
}
