package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;

/**
 * The class dependencies of one archive, as one jdeps DOT file gives them: an edge from each class
 * of the archive to each class it uses.
 */
public final class DotGraph extends DefaultDirectedGraph<DotVertex, DefaultEdge> {
    /**
     * The digraph's name, the archive's file name for jdeps, e.g. "lib.jar".
     */
    public final String name;
    /**
     * The DOT file.
     */
    public final String path;
    /**
     * The comment lines of the file, e.g. "// Path: lib.jar", written back with the graph.
     */
    final List<String> comments = new ArrayList<>();
    private final Map<String, DotVertex> vertices = new HashMap<>();

    public DotGraph(String name, String path) {
        super(DefaultEdge.class);
        this.name = name;
        this.path = path;
    }

    /**
     * Adds the vertex unless one with its label is there.
     */
    public boolean addNode(DotVertex vertex) {
        if (!addVertex(vertex)) {
            return false;
        }
        vertices.put(vertex.getLabel(), vertex);
        return true;
    }

    public boolean hasVertex(String label) {
        return vertices.containsKey(label);
    }

    /**
     * The vertex with the label, or null.
     */
    public DotVertex getVertex(String label) {
        return vertices.get(label);
    }
}
