package unnamed;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jgrapht.graph.DefaultEdge;

/**
 * Builds traces through reflection over the class graph of the jdeps DOT files: from an
 * application class to a vulnerable class, through one step the reflection filter accepts (a
 * reflection caller, the class it calls, and the class reached at run time). The graph is loaded
 * into invokeEdges (class to the classes it uses) and nodeToId, up to the node and edge limits.
 */
public class ChaBuilder {
    private static final AtomicInteger TRACE_IDS = new AtomicInteger();

    private final Map<String, Set<String>> invokeEdges;
    private final Map<String, Integer> nodeToId;
    private final int nodeLimit;
    private final int edgeLimit;
    private final ContextFilter contextFilter;
    private final List<String> errors = new ArrayList<>();
    private final Map<String, List<String>> traces = new LinkedHashMap<>();
    private int edgeCount;

    public ChaBuilder(Map<String, Set<String>> invokeEdges, Map<String, Integer> nodeToId, int nodeLimit, int edgeLimit,
                      ContextFilter contextFilter) {
        this.invokeEdges = invokeEdges;
        this.nodeToId = nodeToId;
        this.nodeLimit = nodeLimit;
        this.edgeLimit = edgeLimit;
        this.contextFilter = contextFilter;
    }

    /**
     * @param appPath          the application folder; its classes are where traces start
     * @param vulnerabilityKey the vulnerable class names, separated by commas
     * @param outputDir        the folder of the DOT files, reflection edges included
     * @param traceStore       the store the DOT files are loaded into
     * @param traceOptions     gives the reflection filter; without one no trace is built
     * @return the ids of the new traces, whose class paths getTraces() holds
     */
    public Set<String> build(String appPath, String vulnerabilityKey, String outputDir, DotGraphStore traceStore,
                             Supplier<ReflectionFilter> traceOptions) throws IOException {
        traceStore.loadDotsDir(outputDir);
        loadEdges(traceStore);

        final Set<String> ids = new LinkedHashSet<>();
        final ReflectionFilter filter = traceOptions.get();
        if (filter == null) {
            errors.add("No reflection filter, no reflection trace for " + vulnerabilityKey);
            return ids;
        }
        final Set<String> targets = new HashSet<>(Arrays.asList(vulnerabilityKey.split(",")));
        final Set<String> roots = applicationClasses(appPath).stream()
                .filter(invokeEdges::containsKey)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        final Map<String, String> parents = ResultMerger.reach(roots, this::successors);
        for (String caller : parents.keySet()) {
            for (String callee : successors(caller)) {
                for (String runtimeClass : successors(callee)) {
                    if (!filter.matches(caller, callee, runtimeClass)) {
                        continue;
                    }
                    final List<String> tail = pathToTarget(runtimeClass, targets);
                    if (tail == null) {
                        continue;
                    }
                    final List<String> trace = toTrace(ResultMerger.pathTo(parents, caller), callee, tail);
                    if (!traces.containsValue(trace)) {
                        final String id = "reflection-" + TRACE_IDS.incrementAndGet();
                        traces.put(id, trace);
                        ids.add(id);
                    }
                }
            }
        }
        return ids;
    }

    public List<String> getErrors() {
        return errors;
    }

    /**
     * Trace id to its classes, application class first.
     */
    public Map<String, List<String>> getTraces() {
        return traces;
    }

    /**
     * The whole path: the classes up to the reflection caller, the class it calls, and the path
     * from the class reached at run time to the vulnerable class.
     */
    protected List<String> toTrace(List<String> head, String callee, List<String> tail) {
        final List<String> trace = new ArrayList<>(head);
        trace.add(callee);
        trace.addAll(tail);
        return trace;
    }

    private void loadEdges(DotGraphStore traceStore) {
        for (DotGraph graph : traceStore.graphs.values()) {
            for (DefaultEdge edge : graph.edgeSet()) {
                if (!addEdge(className(graph.getEdgeSource(edge)), className(graph.getEdgeTarget(edge)))) {
                    return;
                }
            }
        }
    }

    /**
     * Names the filter leaves out are skipped. Returns false once a limit is reached, recording
     * it as an error; the graph then holds what was loaded before.
     */
    private boolean addEdge(String from, String to) {
        if (!isKept(from) || !isKept(to)) {
            return true;
        }
        final int newNodes = (nodeToId.containsKey(from) ? 0 : 1) + (nodeToId.containsKey(to) || from.equals(to) ? 0 : 1);
        if (nodeToId.size() + newNodes > nodeLimit || edgeCount >= edgeLimit) {
            errors.add("Class graph exceeds the limits of " + nodeLimit + " nodes and " + edgeLimit + " edges");
            return false;
        }
        addNode(from);
        addNode(to);
        if (invokeEdges.get(from).add(to)) {
            edgeCount++;
        }
        return true;
    }

    private void addNode(String node) {
        if (!nodeToId.containsKey(node)) {
            nodeToId.put(node, nodeToId.size());
            invokeEdges.put(node, new LinkedHashSet<>());
        }
    }

    private boolean isKept(String name) {
        return !contextFilter.isExcluded(name) && contextFilter.isIncluded(name);
    }

    private static String className(Object vertex) {
        return DotGraphStore.labelClassName(((DotVertex) vertex).getLabel()).trim();
    }

    private Set<String> successors(String node) {
        return invokeEdges.getOrDefault(node, Collections.emptySet());
    }

    /**
     * A shortest path from the start to one of the targets; null when none is reached.
     */
    private List<String> pathToTarget(String start, Set<String> targets) {
        final Map<String, String> parents = ResultMerger.reach(Collections.singleton(start), this::successors);
        return parents.keySet().stream().filter(targets::contains).findFirst()
                .map(target -> ResultMerger.pathTo(parents, target)).orElse(null);
    }

    /**
     * The classes of the application folder: its class files.
     */
    private static Set<String> applicationClasses(String appPath) throws IOException {
        final Path root = Paths.get(appPath);
        try (Stream<Path> files = Files.walk(root)) {
            return files.filter(p -> p.toString().endsWith(".class"))
                    .map(p -> ArchiveUtils.normalizeName(root.relativize(p).toString()))
                    .collect(Collectors.toCollection(LinkedHashSet::new));
        }
    }
}
