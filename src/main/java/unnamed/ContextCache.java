package unnamed;

/**
 * The cache a pipeline's limit step is built with; the caller of GraphUtils.buildPipeline makes
 * it.
 */
public final class ContextCache {
}
