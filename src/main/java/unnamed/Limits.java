package unnamed;

/**
 * The limits of the class graph the trace building may load. GraphUtils.createAnalysis reads
 * them from the configuration but fixes the number of nodes and edges itself.
 */
public final class Limits {
}
