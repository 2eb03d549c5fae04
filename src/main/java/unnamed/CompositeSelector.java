package unnamed;

/**
 * Two steps of the pipeline, first around second.
 */
public final class CompositeSelector implements PipelineSelector {
    public final PipelineSelector first;
    public final PipelineSelector second;

    public CompositeSelector(final PipelineSelector first, final PipelineSelector second) {
        this.first = first;
        this.second = second;
    }
}
