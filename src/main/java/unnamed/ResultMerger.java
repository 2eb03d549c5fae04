package unnamed;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerableElement;

/**
 * Finds in a call graph the traces of a vulnerability's elements and merges them into the
 * collected traces. A Java element names a method, with or without its descriptor:
 * "lib.Vuln.run(I)V" or "lib.Vuln.run".
 */
public final class ResultMerger {
    private static final AtomicInteger TRACE_IDS = new AtomicInteger();

    private final Map<String, List<String>> collectedTraces;
    private final Map<String, Set<AnalysisVulnerableElement>> sha1ToVulnerableElements = new HashMap<>();

    public ResultMerger(Map<String, List<String>> collectedTraces) {
        this.collectedTraces = collectedTraces;
    }

    /**
     * For each element of the vulnerability the graph reaches, one shortest trace: the method
     * signatures from an entry point to the element's method. Entry points that another entry
     * point calls are started from only when the element is not reached otherwise, so a trace
     * starts where the application's flow does. Each trace is put into the collected traces under
     * a new id; the reached elements, with their trace ids, are added to the result.
     */
    public ResultMerger analyze(CallGraph callGraph, AnalysisLibVulnerability vulnerability) {
        final Collection<MethodInfo> entrypoints = callGraph.getEntrypoints();
        final Set<MethodInfo> called = new HashSet<>();
        for (MethodInfo method : callGraph.getMethods()) {
            if (method.getDeclaringType().equals(SpecialMethods.ROOT)) {
                continue;
            }
            for (MethodInfo callee : callGraph.getCallees(method)) {
                if (!callee.equals(method) && entrypoints.contains(callee)) {
                    called.add(callee);
                }
            }
        }
        final Set<MethodInfo> roots = new LinkedHashSet<>(entrypoints);
        roots.removeAll(called);
        final Map<MethodInfo, MethodInfo> fromRoots = reach(roots, callGraph::getCallees);
        final Map<MethodInfo, MethodInfo> fromAll = reach(entrypoints, callGraph::getCallees);

        final Set<AnalysisVulnerableElement> found = new LinkedHashSet<>();
        for (VulnerableElement element : vulnerability.getElements()) {
            List<String> trace = traceTo(fromRoots, element.getElement());
            if (trace == null) {
                trace = traceTo(fromAll, element.getElement());
            }
            if (trace != null) {
                final String id = "trace-" + TRACE_IDS.incrementAndGet();
                collectedTraces.put(id, trace);
                found.add(new AnalysisVulnerableElement(element, vulnerability.getVulnerability(), List.of(id)));
            }
        }
        if (!found.isEmpty()) {
            sha1ToVulnerableElements.computeIfAbsent(vulnerability.getSha1(), sha1 -> new LinkedHashSet<>()).addAll(found);
        }
        return this;
    }

    public Map<String, Set<AnalysisVulnerableElement>> getSha1ToVulnerableElements() {
        return sha1ToVulnerableElements;
    }

    /**
     * Breadth first from the starts, in the order reached; each reached node maps to the node it
     * was reached from on a shortest path (null for a start).
     */
    static <T> Map<T, T> reach(Collection<T> starts, Function<T, ? extends Collection<T>> successors) {
        final Map<T, T> parents = new LinkedHashMap<>();
        final Deque<T> queue = new ArrayDeque<>();
        for (T start : starts) {
            if (!parents.containsKey(start)) {
                parents.put(start, null);
                queue.add(start);
            }
        }
        while (!queue.isEmpty()) {
            final T node = queue.poll();
            for (T next : successors.apply(node)) {
                if (!parents.containsKey(next)) {
                    parents.put(next, node);
                    queue.add(next);
                }
            }
        }
        return parents;
    }

    /**
     * The path from a start of reach to the node.
     */
    static <T> List<T> pathTo(Map<T, T> parents, T node) {
        final LinkedList<T> path = new LinkedList<>();
        for (T n = node; n != null; n = parents.get(n)) {
            path.addFirst(n);
        }
        return path;
    }

    private static List<String> traceTo(Map<MethodInfo, MethodInfo> callers, String element) {
        return callers.keySet().stream()
                .filter(method -> matches(element, method.getSignature()))
                .findFirst()
                .map(method -> pathTo(callers, method).stream().map(MethodInfo::getSignature).collect(Collectors.toList()))
                .orElse(null);
    }

    /**
     * Whether the element names the method of the signature: "lib.Vuln.run(I)V" matches the
     * element "lib.Vuln.run(I)V" and "lib.Vuln.run".
     */
    public static boolean matches(String element, String signature) {
        return signature.equals(element) || signature.startsWith(element + "(");
    }

    /**
     * The class of an element: "lib.Vuln" for "lib.Vuln.run(I)V" or "lib.Vuln.run"; "" when the
     * element names no class.
     */
    public static String className(String element) {
        final int descriptor = element.indexOf('(');
        final String method = descriptor < 0 ? element : element.substring(0, descriptor);
        final int dot = method.lastIndexOf('.');
        return dot < 0 ? "" : method.substring(0, dot);
    }
}
