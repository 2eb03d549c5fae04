package unnamed;

/**
 * The largest class graph the trace building may load: a number of nodes and a number of edges.
 */
public final class Limits {
    public final int nodes;
    public final int edges;

    public Limits(int nodes, int edges) {
        this.nodes = nodes;
        this.edges = edges;
    }
}
