package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import lombok.SneakyThrows;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARType;

import lorlerix.analysis.utils.ViaLogger;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerableElement;
import lorlerix.via.api.vulnerability.update.GlobalAnalysisResult;

/**
 * Base of the analyzers that scan source files (Python): the application (a folder or a source
 * file) is scanned from its files through the files they import. Each dependency is installed in
 * the folder of its system path (such as site-packages), and its analysis inputs map its modules
 * to their paths inside that folder; those paths are the rough set of active files the scan may
 * enter. A vulnerable element is reached when a scanned file holds it, and gets a trace: the
 * files from the application's file to that file.
 */
public abstract class AbstractSourceDependencyAnalyzer extends AbstractEffectiveUsageAnalysis {

    private static final String TRACE_PREFIX = "trace_";

    /**
     * Where the scanner writes what it outputs.
     */
    protected final String outputDir;
    /**
     * The settings the scanner runs with: the run's settings.
     */
    protected final AnalysisSettings options;
    protected final ViaLogger logger = ViaLogger.getInstance();

    private final Map<String, List<String>> traces = new LinkedHashMap<>();
    private double progress;

    public AbstractSourceDependencyAnalyzer() {
        super(new AnalysisSettings());
        this.options = settings;
        this.outputDir = settings.outputDir;
    }

    /**
     * Creates the scanner, restricted to the files whose path holds one of the active paths. It
     * hands each import between two scanned files to the relation consumer and does not follow
     * the imports of a node the prune predicate accepts.
     */
    protected abstract DependencyScanner createScanner(Set<String> activeFilePaths,
            Consumer<String> relationConsumer, Predicate<ScanNode> prunePredicate);

    /**
     * The path of a dependency's file or folder, given relative to the folder it is installed in.
     */
    protected abstract String resolvePath(String dependencyPath, File installDir);

    /**
     * The types of a scanned file that vulnerable elements are matched against; the prefix is the
     * file's module name.
     */
    protected abstract Set<ARType> collectTypes(ARFile node, String prefix);

    protected abstract CveFilter toCveFilter(VulnerableElement vulnerableElement);

    @SneakyThrows
    @Override
    protected GlobalAnalysisResult analyze(AnalysisContext context) {
        progress = 0;
        // Each vulnerable element becomes a filter, kept with the vulnerability it belongs to. An
        // element that cannot be read fails the analysis.
        Map<CveFilter, Pair<AnalysisLibVulnerability, VulnerableElement>> filters = new LinkedHashMap<>();
        for (Collection<AnalysisLibVulnerability> vulnerabilities : context.elements.getSha1ToElements().values()) {
            for (AnalysisLibVulnerability vulnerability : vulnerabilities) {
                for (VulnerableElement element : vulnerability.getElements()) {
                    filters.put(toCveFilter(element), new Pair<>(vulnerability, element));
                }
            }
        }

        // The application and the resolved paths of the dependencies' modules are the active
        // paths; each module path also gives the version of the files below it.
        File application = new File(context.appPath);
        Set<String> activePaths = new LinkedHashSet<>();
        activePaths.add(application.getCanonicalPath());
        List<File> searchPaths = new ArrayList<>();
        Map<String, String> versions = new HashMap<>();
        for (DependencyInfo dependency : context.dependencies) {
            File base = new File(dependency.getSystemPath());
            if (!searchPaths.contains(base)) {
                searchPaths.add(base);
            }
            for (String modulePath : GraphUtils.modulePaths(dependency).values()) {
                String path = resolvePath(modulePath, base);
                activePaths.add(path);
                versions.put(path, dependency.getVersion());
            }
        }

        // The scanner goes breadth-first and hands over the imports of one file after another,
        // so the first import found into a file is one of its shortest ways in. A file is given
        // no way in once it has imported something itself, which keeps the ways free of cycles.
        Map<String, String> reachedFrom = new HashMap<>();
        Set<String> importers = new HashSet<>();
        Consumer<String> relationConsumer = relation -> {
            int separator = relation.indexOf(DependencyScanner.RELATION_SEPARATOR);
            String from = relation.substring(0, separator);
            String to = relation.substring(separator + DependencyScanner.RELATION_SEPARATOR.length());
            importers.add(from);
            if (!importers.contains(to)) {
                reachedFrom.putIfAbsent(to, from);
            }
        };
        // No file stops the scan: a vulnerable file may lead to another one.
        DependencyScanner scanner = createScanner(activePaths, relationConsumer, node -> false);
        List<ScanNode> nodes = scanner.scan(application, searchPaths, versions, this::collectTypes);
        logger.log("Scanned " + nodes.size() + " files, " + reachedFrom.size() + " of them through imports");
        progress = 50;
        progressTracker.report(progress);

        GlobalAnalysisResult result = new GlobalAnalysisResult();
        for (Map.Entry<CveFilter, Pair<AnalysisLibVulnerability, VulnerableElement>> filter : filters.entrySet()) {
            List<String> traceIds = new ArrayList<>();
            VulnerableTypePredicate endsTrace = new VulnerableTypePredicate(List.of(filter.getKey()));
            for (ScanNode node : nodes) {
                if (endsTrace.test(node)) {
                    LinkedList<String> trace = new LinkedList<>();
                    for (String file = node.file.getFilepath(); file != null; file = reachedFrom.get(file)) {
                        trace.addFirst(file);
                    }
                    String traceId = TRACE_PREFIX + (traces.size() + 1);
                    traces.put(traceId, trace);
                    traceIds.add(traceId);
                }
            }
            AnalysisLibVulnerability vulnerability = filter.getValue().first;
            if (!traceIds.isEmpty()) {
                AnalysisVulnerableElement vulnerableElement = new AnalysisVulnerableElement(filter.getValue().second, vulnerability.getVulnerability(), traceIds);
                result.append(Map.of(vulnerability.getSha1(), List.of(vulnerableElement)));
            }
            logger.log(vulnerability.getVulnerability() + " " + filter.getValue().second + ": " + traceIds.size() + " traces");
        }
        progress = 100;
        return result;
    }

    @Override
    protected double getProgress() {
        return progress;
    }

    @Override
    protected Map<String, List<String>> getAnalysisTraces() {
        return traces;
    }

    /**
     * An application is a folder or a .py file; a dependency's system path is the folder it is
     * installed in.
     */
    @Override
    protected boolean isSupportedFileType(File file) {
        return file.isDirectory() || file.getName().endsWith(".py");
    }

    @Override
    protected String getTargetFileType() {
        return "Python";
    }

    @Override
    protected boolean isApplicationSystemPathCheckEnabled() {
        return true;
    }
}
