package unnamed;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.jgrapht.graph.DefaultEdge;

/**
 * Finds which application types use which dependency module, from the class-level DOT files of a
 * folder (jdeps output, or the .NET type dependencies written the same way: one file per module,
 * lines such as {@code "app.Main" -> "lib.Vuln (lib.jar)"}).
 */
public final class TraceResolver {

    /**
     * Loads the DOT files of dotsDir, summary.dot aside, into the store, unless the store holds
     * them already (the .NET flow's applyTypeResults loads them just before). A graph is the
     * application's when no edge of any graph targets its module (the file name without ".dot",
     * e.g. "app.jar" for "app.jar.dot"); an edge into a graph's own module does not count. Each edge
     * of an application graph to a type located in another module adds its source type to the entry
     * of that module, and the users of a module use every module its graph reaches too; the entry's
     * files are the pathTree files whose path ends with the module name.
     */
    public Map<ModuleEntry, Set<String>> resolve(String dotsDir, DotGraphStore store, Map<Path, String> pathTree) {
        if (!dotsDir.equals(store.dotsDir)) {
            store.loadDotsDir(dotsDir);
        }

        final Map<String, Set<String>> reached = new HashMap<>();
        store.graphs.forEach((path, graph) -> graph.edgeSet().forEach(edge -> {
            final String location = location(graph.getEdgeTarget(edge).getLabel());
            if (location != null && !location.equals(module(path))) {
                reached.computeIfAbsent(module(path), key -> new HashSet<>()).add(location);
            }
        }));
        final Set<String> usedModules = new HashSet<>();
        reached.values().forEach(usedModules::addAll);

        final Map<String, ModuleEntry> entries = new LinkedHashMap<>();
        final Map<ModuleEntry, Set<String>> users = new LinkedHashMap<>();
        store.graphs.forEach((path, graph) -> {
            final String module = module(path);
            if (usedModules.contains(module)) {
                return;
            }
            for (DefaultEdge edge : graph.edgeSet()) {
                final String target = graph.getEdgeTarget(edge).getLabel();
                final String location = location(target);
                if (location == null || location.equals(module)) {
                    continue;
                }
                final ModuleEntry entry = entries.computeIfAbsent(location, ModuleEntry::new);
                users.computeIfAbsent(entry, key -> new TreeSet<>())
                        .add(DotGraphStore.labelClassName(graph.getEdgeSource(edge).getLabel()).trim());
            }
        });
        for (boolean grown = true; grown; ) {
            grown = false;
            for (ModuleEntry entry : new ArrayList<>(users.keySet())) {
                for (String location : reached.getOrDefault(entry.suffix, Collections.emptySet())) {
                    grown |= users.computeIfAbsent(entries.computeIfAbsent(location, ModuleEntry::new), key -> new TreeSet<>())
                            .addAll(users.get(entry));
                }
            }
        }
        users.keySet().forEach(entry -> pathTree.forEach((inner, file) -> {
            if (inner.toString().endsWith(entry.suffix)) {
                entry.getFiles().add(file);
            }
        }));
        return users;
    }

    /**
     * The module of a DOT file: its name without ".dot".
     */
    private static String module(String path) {
        return new File(path).getName().replaceAll("\\.dot$", "");
    }

    /**
     * The module of a label: "lib.jar" for "a.B (lib.jar)", null for a label without one.
     */
    private static String location(String label) {
        final String location = DotGraphStore.labelPath(label);
        return location.isEmpty() ? null : location.substring(1, location.length() - 1);
    }
}
