package unnamed;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jgrapht.graph.DefaultEdge;

/**
 * The DOT graphs of an analysis, as jdeps writes them with -dotoutput and -verbose:class: one file
 * per archive, e.g. "lib.jar.dot":
 *
 * <pre>
 * digraph "lib.jar" {
 *     // Path: lib.jar
 *    "a.B"                                              -&gt; "c.D (other.jar)";
 * }
 * </pre>
 */
public class DotGraphStore {
    private static final Pattern HEADER = Pattern.compile("\\s*digraph\\s+\"([^\"]*)\"\\s*\\{\\s*");
    private static final Pattern EDGE = Pattern.compile("\\s*\"([^\"]*)\"\\s*->\\s*\"([^\"]*)\"\\s*;?\\s*");
    private static final Pattern VERTEX = Pattern.compile("\\s*\"([^\"]*)\"\\s*;?\\s*");

    /**
     * The folder of the analysis' DOT files.
     */
    public String dotsDir;

    /**
     * The loaded graphs by the path of their file.
     */
    public final Map<String, DotGraph> graphs = new LinkedHashMap<>();

    /**
     * Reads the DOT file (GraphUtils.readLines, which rethrows an IOException unchecked) and keeps
     * its graph under the path, in place of one loaded before.
     *
     * @throws IllegalArgumentException if it is not a graph of that form
     */
    public DotGraph loadGraph(String path) {
        final List<String> lines = GraphUtils.readLines(Paths.get(path));
        DotGraph graph = null;
        boolean closed = false;
        for (String line : lines) {
            if (line.isBlank()) {
                continue;
            }
            final Matcher header = HEADER.matcher(line);
            if (graph == null) {
                if (!header.matches()) {
                    throw new IllegalArgumentException("Not a DOT graph: " + path);
                }
                graph = new DotGraph(header.group(1), path);
                continue;
            }
            final Matcher edge = EDGE.matcher(line);
            final Matcher vertex = VERTEX.matcher(line);
            if (closed) {
                throw new IllegalArgumentException("Text after the graph in " + path + ": " + line);
            } else if (line.trim().startsWith("//")) {
                graph.comments.add(line.trim());
            } else if (line.trim().equals("}")) {
                closed = true;
            } else if (edge.matches()) {
                final DotVertex source = vertexOf(graph, edge.group(1));
                final DotVertex target = vertexOf(graph, edge.group(2));
                graph.addEdge(source, target);
            } else if (vertex.matches()) {
                vertexOf(graph, vertex.group(1));
            } else {
                throw new IllegalArgumentException("Unexpected line in " + path + ": " + line);
            }
        }
        if (graph == null || !closed) {
            throw new IllegalArgumentException("Not a complete DOT graph: " + path);
        }
        graphs.put(path, graph);
        return graph;
    }

    private static DotVertex vertexOf(DotGraph graph, String label) {
        if (!graph.hasVertex(label)) {
            graph.addNode(new DotVertex(label, graph));
        }
        return graph.getVertex(label);
    }

    /**
     * Makes the folder this store's DOT folder and loads its graphs, summary.dot left out.
     */
    public void loadDotsDir(String dir) {
        dotsDir = dir;
        loadGraphs(dir, path -> !path.endsWith("summary.dot"));
    }

    /**
     * Loads the ".dot" files of the folder whose path the filter accepts; a folder that does not
     * exist holds none.
     */
    public void loadGraphs(String dir, Predicate<String> filter) {
        final File[] files = new File(dir).listFiles((folder, name) -> name.endsWith(".dot"));
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (filter.test(file.getPath())) {
                loadGraph(file.getPath());
            }
        }
    }

    /**
     * The loaded graph of the archive the path names, jdeps naming each graph after its archive's
     * file name: "/libs/lib.jar" and "lib.jar" both give the graph named "lib.jar". Null when none
     * is loaded.
     */
    public DotGraph findGraph(String path) {
        final String archive = new File(path).getName();
        return graphs.values().stream().filter(graph -> graph.name.equals(archive)).findFirst().orElse(null);
    }

    /**
     * Writes each graph into its file, in the form jdeps writes.
     */
    public void saveGraphs(Set<DotGraph> graphs) {
        for (DotGraph graph : graphs) {
            try (BufferedWriter writer = Files.newBufferedWriter(Paths.get(graph.path), StandardCharsets.UTF_8)) {
                writer.write("digraph \"" + graph.name + "\" {\n");
                for (String comment : graph.comments) {
                    writer.write("    " + comment + "\n");
                }
                for (DefaultEdge edge : graph.edgeSet()) {
                    writer.write(String.format("   %-50s -> %s;\n", quoted(graph.getEdgeSource(edge)), quoted(graph.getEdgeTarget(edge))));
                }
                for (DotVertex vertex : graph.vertexSet()) {
                    if (graph.degreeOf(vertex) == 0) {
                        writer.write("   " + quoted(vertex) + ";\n");
                    }
                }
                writer.write("}\n");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    private static String quoted(DotVertex vertex) {
        return "\"" + vertex.getLabel() + "\"";
    }

    /**
     * The location part of a label, from its "(": "(lib.jar)" for "a.B (lib.jar)", "" for a label
     * without one.
     */
    public static String labelPath(String label) {
        final int open = label.indexOf('(');
        return open < 0 ? "" : label.substring(open);
    }

    /**
     * The label before its location, untrimmed: "a.B " for "a.B (lib.jar)", the whole label when it
     * has no location.
     */
    public static String labelClassName(String label) {
        final int open = label.indexOf('(');
        return open < 0 ? label : label.substring(0, open);
    }
}
