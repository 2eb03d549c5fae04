package unnamed;

/**
 * A pipeline step that adds nothing of its own.
 */
public final class NoopSelector implements PipelineSelector {
}
