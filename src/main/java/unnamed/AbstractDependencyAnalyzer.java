package unnamed;

import com.google.gson.Gson;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;

import lorlerix.analysis.utils.ViaLogger;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerableElement;
import lorlerix.via.api.vulnerability.update.GlobalAnalysisResult;

/**
 * The analysis of an application against its dependencies' vulnerable elements, shared by the Java
 * and the .NET analyzers. analyze runs one flow: extract the application, keep the dependencies
 * to analyze, analyze the archive (which application types use which dependency), resolve the
 * vulnerable elements, then for each vulnerability and each application type that uses its
 * library build a call graph and its traces, add the reflection traces, and clean up.
 * <p>
 * Statuses go into globalResult; the vulnerable elements found go into the result analyze
 * returns. Folders: the raw DOT output in {@code <outputDir>/jdeps}, the DOT files the traces are
 * read from in {@code <outputDir>/out}.
 */
public abstract class AbstractDependencyAnalyzer extends AbstractEffectiveUsageAnalysis {
    protected final AnalysisConfig config;
    protected final ViaLogger logger = viaLogger;
    /** Which class names the reflection trace building keeps. */
    protected ContextFilter resolveStrategy = new PermissiveFilter();
    /** Whether the library methods of an entry class also become call graph entry points. */
    protected boolean scopeFilter;
    /** The DOT graphs of the dependencies (the .NET analyzer's imports). */
    protected DotGraphStore traceStore = new DotGraphStore();
    /** Trace id to its call path, application first. */
    protected final Map<String, List<String>> collectedTraces = new ConcurrentHashMap<>();
    /** The sha1s of the dependencies left out of the analysis; their vulnerabilities are not resolved. */
    protected final Set<String> ignoredSet = new HashSet<>();
    /** Set by the reflection preparation; read by the reflection trace building through traceOptions. */
    protected ReflectionFilter reflectionFilter;
    protected final Supplier<ReflectionFilter> traceOptions = () -> reflectionFilter;

    protected VulnerabilityProcessor processor;
    protected DotNetTypeAnalyzer dotNetAnalyzer;
    protected String importsJsonPath;
    protected Path parserDir;
    protected Path typeDependencyDir;
    protected final PathResolver pathResolver = new PathResolver();

    /** Each vulnerability to analyze, with only its resolved elements. */
    private final Map<AnalysisLibVulnerability, AnalysisLibVulnerability> resolvedVulnerabilities = new LinkedHashMap<>();
    private AnalysisContext context;
    private Map<Path, String> extractedArchives = Collections.emptyMap();
    private volatile double progress;

    protected AbstractDependencyAnalyzer(AnalysisConfig config) {
        super(config);
        this.config = config;
    }

    @Override
    protected GlobalAnalysisResult analyze(AnalysisContext context) {
        this.context = context;
        final GlobalAnalysisResult result = new GlobalAnalysisResult();
        logger.log(getClass().getSimpleName() + " (order " + getOrder() + (isExperimental() ? ", experimental" : "") + ")");
        final ExecutorService executor = Executors.newSingleThreadExecutor(task -> new Thread(task, "eua-call-graph"));
        try {
            extractedArchives = new HashMap<>();
            final Path appDir = extractApplication(context.appPath, extractedArchives, context.frameworkClassNames);
            final Collection<DependencyInfo> dependencies = selectDependencies(context);
            final File dotDir = Paths.get(settings.outputDir, "jdeps").toFile();
            GraphUtils.ensureDirectory(getOutputDir());
            final Map<ModuleEntry, Set<String>> traces = analyzeArchive(dependencies, context.elements, appDir.toString(), dotDir, traceStore, extractedArchives);
            logger.log(flattenValues(traces).size() + " application types use the dependencies");
            logger.log("Dependency files the application uses: " + resolveDllPaths(traces, extractedArchives, mapNamesToSha1s(dependencies)));
            resolveVulnerableElements(context.elements, appDir);
            analyzeVulnerabilities(traces, dependencies, result, executor);
            runReflectionAnalysis(dependencies, appDir, context.elements, result);
        } finally {
            shutdownExecutor(executor, "call graph");
            cleanUp();
        }
        progress = 100;
        return result;
    }

    /**
     * One call graph per vulnerability and application type using its library, in a worker
     * thread. A vulnerability whose traces are found is not analyzed from its other types; one
     * whose analysis fails gets the FAILURE status.
     */
    private void analyzeVulnerabilities(Map<ModuleEntry, Set<String>> traces, Collection<DependencyInfo> dependencies,
                                        GlobalAnalysisResult result, ExecutorService executor) {
        final List<Pair<AnalysisLibVulnerability, String>> tasks = new ArrayList<>();
        for (AnalysisLibVulnerability vulnerability : resolvedVulnerabilities.values()) {
            final List<String> types = new ArrayList<>(entryTypes(vulnerability, traces, dependencies));
            for (TypeEntry<String> entry : createTypeNameFilter().apply(types)) {
                tasks.add(new Pair<>(vulnerability, getTypeName(entry)));
            }
        }
        final Set<AnalysisLibVulnerability> traced = new HashSet<>();
        int number = 0;
        for (Pair<AnalysisLibVulnerability, String> task : tasks) {
            final float traceNumber = number++;
            final AnalysisLibVulnerability vulnerability = task.first;
            if (!traced.contains(vulnerability)) {
                try {
                    final Pair<GlobalAnalysisResult, Boolean> found =
                            executor.submit(() -> buildCallGraph(vulnerability, tasks.size(), traceNumber, task.second)).get();
                    result.appendResults(found.first);
                    if (found.second) {
                        traced.add(vulnerability);
                    }
                } catch (ExecutionException | InterruptedException e) {
                    if (e instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                    }
                    logger.error("Failed to analyze " + vulnerability + " from " + task.second + ": " + e.getCause());
                    ResultStore.updateStatus(vulnerability.getSha1(), VulnerabilityAnalysisResult.Status.FAILURE, vulnerability.getVulnerability(), globalResult);
                }
            }
            progress = 100.0 * number / tasks.size();
        }
    }

    /**
     * The application types that use the vulnerability's library: those of the module entries
     * holding the library's sha1 or one of its paths, or matching one of its paths.
     */
    private Set<String> entryTypes(AnalysisLibVulnerability vulnerability, Map<ModuleEntry, Set<String>> traces,
                                   Collection<DependencyInfo> dependencies) {
        final List<String> paths = dependencies.stream()
                .filter(dependency -> vulnerability.getSha1().equals(dependency.getSha1()))
                .flatMap(dependency -> getDependencyPaths(dependency).stream())
                .collect(Collectors.toList());
        final Set<String> types = new TreeSet<>();
        traces.forEach((entry, entryTypes) -> {
            if (entry.getFiles().contains(vulnerability.getSha1())
                    || paths.stream().anyMatch(path -> entry.getFiles().contains(path) || matchesEntry(entry, path))) {
                types.addAll(entryTypes);
            }
        });
        return types;
    }

    /**
     * A dependency is kept when one of its paths passes filterDependency; the sha1s of the others
     * go to ignoredSet.
     */
    private Collection<DependencyInfo> selectDependencies(AnalysisContext context) {
        final List<DependencyInfo> selected = new ArrayList<>();
        for (DependencyInfo dependency : context.dependencies) {
            boolean include = false;
            for (String path : getDependencyPaths(dependency)) {
                include |= filterDependency(context.elements, path, dependency, isScannable(new File(path)));
            }
            if (include) {
                selected.add(dependency);
            } else {
                ignoredSet.add(dependency.getSha1());
                logger.log("Dependency left out of the analysis: " + dependency + " (" + dependency.getSha1() + ")");
            }
        }
        return selected;
    }

    /**
     * Writes the DOT files of the dependencies into dotDir and returns which application types use
     * which dependency module.
     */
    public abstract Map<ModuleEntry, Set<String>> analyzeArchive(Collection<DependencyInfo> dependencies,
                                                                 AnalysisVulnerabilityElements elements,
                                                                 String appPath, File dotDir,
                                                                 DotGraphStore traceStore,
                                                                 Map<Path, String> extractedArchives);

    public abstract Map<ModuleEntry, Set<String>> resolveTraces(DotGraphStore traceStore, String outputDir,
                                                                Map<Path, String> extractedArchives);

    /**
     * Finds the traces of the vulnerability from one application type.
     *
     * @return the result and whether any vulnerable element in it has traces
     */
    protected abstract Pair<GlobalAnalysisResult, Boolean> buildCallGraph(AnalysisLibVulnerability vulnerability,
                                                                          int actualNumberOfTraces, float traceNumber,
                                                                          String entryClass);

    /**
     * Whether the dependency, at the given path, is analyzed.
     */
    protected boolean filterDependency(AnalysisVulnerabilityElements vulns, String path, DependencyInfo depInfo, boolean isArchiveFile) {
        return shouldIncludeDependency(path, depInfo, isArchiveFile);
    }

    protected abstract boolean shouldIncludeDependency(String path, DependencyInfo depInfo, boolean isArchiveFile);

    /**
     * Whether the file is of a kind this analyzer analyzes.
     */
    public abstract boolean acceptsFile(File file);

    /**
     * An existing, non-empty file.
     */
    protected final boolean isEnabledFile(File file) {
        return file.isFile() && isNonEmptyFile(file);
    }

    /**
     * The file types analyzed, as shown to the user, e.g. "jar/war".
     */
    protected abstract String getArchiveType();

    protected abstract String getPathSeparator();

    /**
     * All application types that use a dependency.
     */
    protected abstract Set<String> flattenValues(Map<ModuleEntry, Set<String>> traces);

    /**
     * The files of a dependency: its modules' files.
     */
    protected List<String> getDependencyPaths(DependencyInfo dep) {
        return new ArrayList<>(GraphUtils.modulePaths(dep).values());
    }

    /**
     * The application as it is analyzed; this default takes the path as it is, made absolute.
     *
     * @param result receives each archive extracted from the application, by its path inside it
     */
    public Path extractApplication(String appPath, Map<Path, String> result, NameSet nameSet) {
        return Paths.get(appPath).toAbsolutePath();
    }

    /**
     * Takes every element of every vulnerability, except those of the dependencies left out and
     * those recorded as bad.
     */
    public void resolveVulnerableElements(AnalysisVulnerabilityElements elements, Path path) {
        elements.getSha1ToElements().forEach((sha1, vulnerabilities) -> {
            if (!ignoredSet.contains(sha1)) {
                vulnerabilities.forEach(vulnerability -> vulnerability.getElements().stream().filter(element -> !isBadElement(element))
                        .forEach(element -> addElement(vulnerability, element)));
            }
        });
    }

    /**
     * Marks the element to be looked for in the traces of its vulnerability.
     */
    protected void addElement(AnalysisLibVulnerability vulnerability, VulnerableElement element) {
        resolvedVulnerabilities.computeIfAbsent(vulnerability,
                v -> new AnalysisLibVulnerability(v.getSha1(), v.getArtifactId(), v.getVulnerability())).addElement(element);
    }

    /**
     * Whether the dependency file is the one of the module entry: same name without extension.
     */
    protected boolean matchesEntry(ModuleEntry filter, String fullName) {
        return stripExtension(new File(fullName).getName()).equals(stripExtension(new File(filter.suffix).getName()));
    }

    protected String stripExtension(String dependency) {
        return FilenameUtils.removeExtension(dependency);
    }

    /**
     * Adds to the analysis result the traces a later pass found; this analyzer has none.
     */
    protected void runReflectionAnalysis(Collection<DependencyInfo> dependencies, Path path, AnalysisVulnerabilityElements elements,
                                         GlobalAnalysisResult localAnalysisResult) {
        logger.log("No reflection analysis for " + getArchiveType());
    }

    /**
     * The rank of this analyzer among the analyzers of a scan, lowest first.
     */
    public int getOrder() {
        return 10;
    }

    public boolean isExperimental() {
        return true;
    }

    /**
     * Stops the executor and waits for the tasks it runs.
     */
    protected void shutdownExecutor(ExecutorService executor, String prefix) {
        executor.shutdown();
        try {
            if (!executor.awaitTermination(1, TimeUnit.MINUTES)) {
                logger.log(prefix + " executor did not finish in time");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Whether the file can be scanned for the application: the files this analyzer accepts.
     */
    public boolean isScannable(File file) {
        return acceptsFile(file);
    }

    /**
     * Releases the loaded graphs and, unless debugging, removes the work folder.
     */
    @SneakyThrows
    protected void cleanUp() {
        traceStore = new DotGraphStore();
        if (!settings.debug && config.workDir != null) {
            FileUtils.deleteDirectory(new File(config.workDir));
        }
    }

    /**
     * Adds to each module entry the values entryToDllsMap holds under its name (the files of the
     * application's archives ending with its suffix are already the entry's: TraceResolver adds
     * them).
     *
     * @return the files of all entries
     */
    protected Set<String> resolveDllPaths(Map<ModuleEntry, Set<String>> dependencies, Map<Path, String> pathTree,
                                          Map<String, Set<String>> entryToDllsMap) {
        for (ModuleEntry entry : dependencies.keySet()) {
            entryToDllsMap.getOrDefault(stripExtension(entry.suffix), Collections.emptySet())
                    .forEach(file -> putDllPath(entryToDllsMap, entry, file));
        }
        return dependencies.keySet().stream().flatMap(entry -> entry.getFiles().stream()).collect(Collectors.toSet());
    }

    /**
     * Records a file (or sha1) of the entry; the map is the one being resolved and stays as it is.
     */
    protected void putDllPath(Map<String, Set<String>> entryToDllsMap, ModuleEntry entry, String path) {
        entry.getFiles().add(path);
    }

    /**
     * Each dependency file's name without extension, to the sha1s of the dependencies with such a
     * file.
     */
    protected Map<String, Set<String>> mapNamesToSha1s(Collection<DependencyInfo> dependencies) {
        final Map<String, Set<String>> namesToSha1s = new HashMap<>();
        for (DependencyInfo dependency : dependencies) {
            for (String path : getDependencyPaths(dependency)) {
                namesToSha1s.computeIfAbsent(stripExtension(new File(path).getName()), key -> new HashSet<>()).add(dependency.getSha1());
            }
        }
        return namesToSha1s;
    }

    /**
     * Each type name as its own entry.
     */
    protected NameFilter<String> createTypeNameFilter() {
        final NameFilter<String> filter = new NameFilter<>();
        filter.postProcessor = names -> names.stream().map(name -> new TypeEntry<>(name, name)).collect(Collectors.toList());
        return filter;
    }

    protected String getTypeName(TypeEntry<String> typeEntry) {
        return normalizeTypeName(typeEntry.key);
    }

    /**
     * Nested type names with "/" or "+" (as .NET metadata writes them) in dotted form: "Ns.Outer+Inner"
     * gives "Ns.Outer.Inner".
     */
    protected String normalizeTypeName(String name) {
        return name.trim().replace('+', '.').replace('/', '.');
    }

    /**
     * Hands the vulnerability processor the type dependencies, the map of the traces and the type
     * naming.
     */
    protected void prepareAnalyzer() {
        processor.prepare(traceStore, collectedTraces, createTypeNameFilter(), this::getTypeName);
    }

    /**
     * With framework analysis asked for, lists the frameworks' class names in frameworks.json
     * beside the library entries, for the type analysis.
     */
    @SneakyThrows
    protected void analyzeFrameworks(File projectRootFile) {
        if (analyzeFrameworks) {
            final Path frameworks = Paths.get(getLibraryEntries(), "frameworks.json");
            Files.write(frameworks, new Gson().toJson(context.frameworkClassNames.names).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Loads the type dependencies the type analysis wrote (DOT files beside the library entries)
     * into traceStore.
     */
    protected void applyTypeResults(File projectRootFile) {
        traceStore.loadDotsDir(getLibraryEntries());
    }

    /**
     * The folder of the library entries: the DOT files of the dependencies and the files listing
     * them.
     */
    protected String getLibraryEntries() {
        return getOutputDir();
    }

    /**
     * The folder of the DOT files the traces are read from.
     */
    protected String getOutputDir() {
        return settings.outputDir + File.separator + "out";
    }

    protected String resolveAppPath(String path) {
        return GraphUtils.canonicalPathOf(path);
    }

    /**
     * The vulnerable classes of the vulnerability's elements, separated by commas.
     */
    protected String vulnerabilityKey(AnalysisLibVulnerability vulnerability) {
        return vulnerability.getElements().stream()
                .map(element -> ResultMerger.className(element.getElement()))
                .distinct()
                .collect(Collectors.joining(","));
    }

    /**
     * Logs the messages of a trace building.
     */
    protected void logTraceErrors(Collection<String> errors) {
        errors.forEach(error -> logger.log("trace building: " + error));
    }

    /**
     * Adds the traces to the vulnerability's elements whose class ends them.
     */
    protected void addResult(GlobalAnalysisResult result, AnalysisLibVulnerability vulnerability, List<String> traces) {
        final List<AnalysisVulnerableElement> found = new ArrayList<>();
        for (VulnerableElement element : vulnerability.getElements()) {
            final String className = ResultMerger.className(element.getElement());
            final List<String> ids = traces.stream()
                    .filter(id -> collectedTraces.containsKey(id))
                    .filter(id -> className.equals(collectedTraces.get(id).get(collectedTraces.get(id).size() - 1)))
                    .collect(Collectors.toList());
            if (!ids.isEmpty()) {
                found.add(new AnalysisVulnerableElement(element, vulnerability.getVulnerability(), ids));
            }
        }
        result.append(Collections.singletonMap(vulnerability.getSha1(), found));
    }

    /**
     * The dependencies' files joined by the path separator.
     */
    protected String joinClassPath(Collection<DependencyInfo> dependencies) {
        return dependencies.stream()
                .flatMap(dependency -> getDependencyPaths(dependency).stream())
                .distinct()
                .collect(Collectors.joining(getPathSeparator()));
    }

    /**
     * Makes the folder exist and empty.
     */
    protected void prepareDirectory(File dir) {
        JDepsRunner.prepareDirectory(dir.getPath());
    }

    /**
     * Copies the DOT files of dotDir into the output folder, emptied first, JDK classes written as
     * in rt.jar (JDepsRunner.writeJdkAsRtJar).
     */
    protected void prepareOutput(File dotDir) {
        JDepsRunner.prepareDirectory(getOutputDir());
        JDepsRunner.writeJdkAsRtJar(dotDir, getOutputDir());
    }

    /**
     * Whether the path is part of the application: an archive extracted from it, or a file under
     * it.
     */
    protected boolean isIncluded(String path) {
        return path != null && (extractedArchives.containsValue(path)
                || GraphUtils.canonicalPathOf(path).startsWith(GraphUtils.canonicalPathOf(context.appPath) + File.separator));
    }

    @Override
    protected String getTargetFileType() {
        return getArchiveType();
    }

    @Override
    protected boolean isApplicationSystemPathCheckEnabled() {
        return true;
    }

    @Override
    protected boolean isSupportedFileType(File file) {
        return acceptsFile(file);
    }

    @Override
    protected double getProgress() {
        return progress;
    }

    @Override
    protected Map<String, List<String>> getAnalysisTraces() {
        return collectedTraces;
    }
}
