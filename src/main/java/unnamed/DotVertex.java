package unnamed;

import java.util.Set;

import org.jgrapht.graph.DefaultEdge;

/**
 * A class of a jdeps DOT graph, labelled as jdeps labels it: "a.B" for a class of the graph's
 * archive, "a.B (lib.jar)" for a class it depends on. Vertices with the same label are equal.
 */
public final class DotVertex {
    private final String label;
    public final DotGraph graph;

    public DotVertex(String label, DotGraph graph) {
        this.label = label;
        this.graph = graph;
    }

    public String getLabel() {
        return label;
    }

    /**
     * The edges from this vertex in its graph.
     */
    public Set<DefaultEdge> getEdges() {
        return graph.outgoingEdgesOf(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DotVertex && ((DotVertex) o).label.equals(label);
    }

    @Override
    public int hashCode() {
        return label.hashCode();
    }
}
