/*
 * Finds traces to vulnerable elements in jar, war and ear archives by overriding the hooks of the
 * dependency analyzer base class. analyzeArchive joins the dependency paths into the classPath
 * field, has a jdeps environment write dot graphs, and resolves traces from the output directory.
 * resolveVulnerableElements must run after it, since it splits that classPath to write the scope
 * file and then picks the resolve strategy. In system path mode, callGraphBuilder and
 * createClassHierarchy read that scope file. extractApplication sets appExtractor, which
 * prepareReflectionAnalysis reuses, and cleanUp closes the jars held by the call graph scope.
 */
package unnamed;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;

import lorlerix.analysis.utils.MessageCode;
import lorlerix.analysis.utils.Utils;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerabilityTrace;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerableElement;
import lorlerix.via.api.vulnerability.update.GlobalAnalysisResult;

public class JavaArchiveAnalyzer extends AbstractDependencyAnalyzer {

    /**
     * Set only by analyzeArchive; resolveVulnerableElements splits it on File.pathSeparatorChar,
     * so it needs analyzeArchive to have run first.
     */
    private String classPath;
    /**
     * Field initializers run after super(config) returns, so config, scopeFilter and metadata here
     * are the values the superclass constructor left. Reflection support is on for
     * ReflectionAnalysis and any analysis type with a higher level.
     */
    private CallGraphAnalyzer callGraphBuilder = new CallGraphAnalyzer(
            config.analysisType.level >= AnalysisType.ReflectionAnalysis.level,
            scopeFilter,
            metadata);

    /**
     * Assigned in extractApplication; prepareReflectionAnalysis calls extract on it again, so
     * extraction has to happen before reflection analysis.
     */
    private AppExtractor appExtractor;

    @SneakyThrows
    public JavaArchiveAnalyzer(AnalysisConfig config) {
        // This check runs after the field initializers, so callGraphBuilder is already built when
        // a config of the wrong archive type is rejected.
        super(config);
        if (!(config.getArchiveConfig() instanceof JavaArchiveConfig)) {
            throw new AnalysisException("Given configuration is of wrong type");
        }
    }

    @Override
    protected List<String> getDependencyPaths(DependencyInfo dep) {
        // Each dependency contributes exactly one entry, its system path.
        return Arrays.asList(dep.getSystemPath());
    }

    @Override
    protected String getPathSeparator() {
        return ":";
    }

    /**
     * @return The Path of the scope File created by this Analyzer.
     */
    private String getScopeFile() {
        // The separator is appended twice, so a workDir of "/w" gives "/w//scopeFileAll". The
        // classpath writer, the class hierarchy and the call graph builder all use this one path.
        return config.workDir + File.separator + File.separator + "scopeFile" + "All";
    }

    @Override
    protected String getArchiveType() {
        return "jar/war";
    }

    @Override
    public boolean acceptsFile(File file) {
        final String fileName = file.getName();
        // The zip check comes last in the chain, so only files already named .jar, .war or .ear
        // are opened.
        return isEnabledFile(file)
                && (fileName.endsWith(".jar") || fileName.endsWith(".war") || fileName
                .endsWith(".ear"))
                && isValidZip(file);
    }

    private boolean isValidZip(File file) {
        // Opening the ZipFile reads the archive's directory; any IOException during open or close
        // marks the file as invalid and logs it.
        try {
            new ZipFile(file).close();
        } catch (IOException e) {
            logger.error("Invalid zip file " + file);
            return false;
        }
        return true;
    }

    @Override
    protected boolean isSupportedPackageType(String fileType) {
        // Every type except "pom" is supported, and a null type counts as supported.
        return !(fileType != null && fileType.equals("pom"));
    }

    /**
     * Extend the isScannable definition to include zip files and other
     * zip-like compressed formats in addition to the formats accepted for
     * analysis (such as jar and war).
     */
    @Override
    public boolean isScannable(File file) {
        final String fileName = file.getName();
        // Directories and .zip, .tar and .tar.gz files qualify by name alone, without the zip
        // validation that acceptsFile applies.
        return (acceptsFile(file) || file.isDirectory() || fileName.endsWith(".zip")
                || fileName.endsWith(".tar")
                || fileName.endsWith(".tar.gz"));
    }

    @SneakyThrows
    @Override
    public void resolveVulnerableElements(final AnalysisVulnerabilityElements elements, Path path) {
        logger.log("Start element resolution");

        // Without system path mode, the default resolver works from the global result and the
        // ignored set. With it, the resolver also gets the scope file, the work directory and the
        // joined classPath.
        final ElementResolver resolver =
                    (!config.isSystemPathMode())?
                new DefaultResolver(globalResult, resultUpdater, ignoredSet):
                new SystemPathResolver(getScopeFile(), config.workDir, globalResult, resultUpdater, this.classPath);

        final String appPath;
        try {
            // The canonical form of the application path is used both for the classpath file and
            // for resolution.
            appPath = path.toFile().getCanonicalPath();
        } catch (IOException e) {
            throw new AnalysisException("Error getting path: " + path, e);
        }

        final String classPathSeparator = String.valueOf(File.pathSeparatorChar);
        // Splitting into a set drops duplicate classpath entries before they go to the classpath
        // writer.
        final HashSet<String> classPathArray = Sets.newHashSet(classPath.split(classPathSeparator));
        // Writes to the scope file path before resolution, so the setScope call below reads the
        // file produced here.
        ClasspathWriter.writeClasspathFile(classPath, appPath, getScopeFile(), classPathArray);

        resolver.resolve(appPath, elements);
        // Copies every element the resolver found into this analyzer, once for each vulnerability
        // it belongs to.
        resolver.vulnerableElements.forEach((vuln, elementSet) -> elementSet.forEach(element -> addElement(vuln, element)));
        // Default mode accepts candidates through a permissive filter. System path mode first
        // points the builder at the scope file, then matches over its class hierarchy with names
        // normalized by ArchiveUtils.
        if (!config.isSystemPathMode()) {
            resolveStrategy = new PermissiveFilter();
        } else {
            callGraphBuilder.setScope(getScopeFile());
            resolveStrategy = new CallGraphStrategy(callGraphBuilder.classHierarchy, ArchiveUtils::normalizeName);
        }
    }

    @Override
    protected boolean matchesEntry(ModuleEntry filter, String fullName) {
        // Plain suffix match; for example, suffix "b/C" matches the full name "a/b/C".
        return fullName.endsWith(filter.suffix);
    }

    /**
     * Executes the necessary steps for running reflection dots analysis
     *
     * @param classPath entries of all jars in the current scanned project
     * @return whether the analysis is mandatory for certain CVEs (also true when extracting the application fails)
     */
    private boolean prepareReflectionAnalysis(String classPath) {
        // Starts true, so a failed extraction makes reflection analysis mandatory, as the javadoc
        // states.
        boolean forceReflectionAnalysis = true;
        // The generator is built before the try, so a null hierarchy from createClassHierarchy is
        // passed in as is.
        ReflectionDotsGenerator generator = new ReflectionDotsGenerator(classPath, new File(getOutputDir()), createClassHierarchy(), traceStore, config.getJdepsPath());
        try {
            File app = new File(config.getAppPath());
            // The asserts only take effect when the JVM runs with assertions enabled.
            assert (app.exists());
            assert (app.listFiles().length > 0);
            // Extraction here passes an empty map, so nothing about extracted archives is
            // recorded.
            appExtractor.extract(Collections.emptyMap());
            // The dots directory is set before generate runs.
            traceStore.dotsDir = getOutputDir();
            forceReflectionAnalysis = generator.generate();
            final Set<String> reflectionClasses = generator.reflectionClasses;
            final Map<String, Set<String>> reflectionDots = generator.reflectionDots;
            // A call matches only when its caller is a reflection class, its callee has recorded
            // dots, and the class the call reaches at run time is among them.
            reflectionFilter = (caller, callee, runtimeClass) -> reflectionClasses.contains(caller) && reflectionDots.containsKey(callee) && reflectionDots.get(callee).contains(runtimeClass);
        } catch (IOException | AnalysisException e) {
            // On failure reflectionFilter is not assigned and keeps whatever value it had before.
            logger.error("Failed to extract application for reflection analysis : ", e);
        }
        return forceReflectionAnalysis;

    }

    /**
     * Creates and returns a class hierarchy, which is a representation of
     * all the classes within the scanned application and it's dependencies
     * including their hierarchy in the class library.
     * Used primarily for Reflection Analysis as the representation of the
     * class library
     * @return The class hierarchy created from the application and
     *         dependencies, or null if it could not be created.
     */
    private ClassHierarchy createClassHierarchy() {
        // Declared outside the try so that the catch can close the jars of a scope that was read
        // before the hierarchy build failed.
        AnalysisScope analysisScope = null;
        try {
            analysisScope = ScopeBuilder.readScope(getScopeFile(), JavaArchiveAnalyzer.class.getClassLoader());
            logger.log("Creating class hierarchy... ");
            return GraphUtils.buildClassHierarchy(analysisScope);
        } catch (IOException | AnalysisException e) {
            ClasspathWriter.closeAllJars(analysisScope);
            logger.error("Failed to create class hierarchy: ", e);
            return null;
        }
    }

    /**
     * Run reflection analysis for given vulnerability traces
     *
     * @param dependencies       entries string representation of all jars in the current scanned project
     * @param path               application root path
     * @param elements           list of all vulnerability traces
     * @param localAnalysisResult the results of running for each jar its call graph analysis and to extract call graph
     *                           traces from it
     */
    @Override
    protected void runReflectionAnalysis(Collection<DependencyInfo> dependencies, Path path, AnalysisVulnerabilityElements elements, GlobalAnalysisResult localAnalysisResult) {
        // Runs only when the type is exactly ReflectionAnalysis, while the constructor enables
        // reflection for that level and above.
        if (config.analysisType.equals(AnalysisType.ReflectionAnalysis)) {
            // This local classPath shadows the field and is rebuilt from the given dependencies.
            String classPath = joinClassPath(dependencies);
            logger.log("start reflection analysis");
            boolean forceReflectionAnalysis = prepareReflectionAnalysis(classPath);
            // Collects every CVE with a non-SUCCESS status under any sha1, so a CVE that failed
            // for one library is skipped for all of them.
            Set<String> failedCves = globalResult.getSha1ToCveToStatus().values().stream()
                    .flatMap(cveToStatus -> cveToStatus.entrySet().stream())
                    .filter(entry -> !entry.getValue().equals(VulnerabilityAnalysisResult.Status.SUCCESS))
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toSet());

            // CVEs that already have at least one trace from the call graph stage.
            Set<String> cvesWithTraces = localAnalysisResult.getSha1ToVulnerableElements().values().stream()
                    .flatMap(Collection::stream)
                    .filter(vuln -> !vuln.getVulnerableTraces().isEmpty())
                    .map(AnalysisVulnerableElement::getVulnerableTraces)
                    .flatMap(Collection::stream)
                    .map(AnalysisVulnerabilityTrace::getVulnerability)
                    .collect(Collectors.toSet());

            // Remaining CVEs are those neither failed nor traced; for example, elements {A,B,C},
            // failed {B} and traced {C} leave only A for analysis.
            Set<String> cvesToAnalyze = Sets.difference(elements.getSha1ToElements().values().stream()
                            .flatMap(Collection::stream)
                            .map(AnalysisLibVulnerability::getVulnerability)
                            .collect(Collectors.toSet()),
                    Sets.union(failedCves, cvesWithTraces));
            for (Collection<AnalysisLibVulnerability> vulnSet : elements.getSha1ToElements().values()) {
                for (AnalysisLibVulnerability analysisLibVulnerability : vulnSet) {
                    // Each vulnerability starts from the forced flag, and a build error below also
                    // sets it.
                    boolean failWithoutTraces = forceReflectionAnalysis;
                    String cve = analysisLibVulnerability.getVulnerability();
                    if (cvesToAnalyze.contains(cve)) {
                        ChaBuilder builder = GraphUtils.createAnalysis(new HashMap<>(), new HashMap<>(), config, resolveStrategy);
                        Set<String> traces = new HashSet<>();
                        try {
                            // A fresh DotGraphStore replaces the traceStore field for each
                            // analyzed CVE before the build.
                            traceStore = new DotGraphStore();
                            traces = builder.build(resolveAppPath(path.toString()), vulnerabilityKey(analysisLibVulnerability), getOutputDir() + File.separator, traceStore, traceOptions);
                        } catch (Exception e) {
                            logger.error("Error in setting reflection based traces for " + cve, e);
                            failWithoutTraces = true;
                        }
                        // Non-empty traces are merged into collectedTraces and added to the local
                        // result. Empty traces mark the CVE as FAILURE only when failWithoutTraces
                        // is set; otherwise its status is left unchanged.
                        if (!traces.isEmpty()) {
                            logTraceErrors(builder.getErrors());
                            collectedTraces.putAll(builder.getTraces());
                            addResult(localAnalysisResult, analysisLibVulnerability, Lists.newArrayList(traces));
                        } else if (failWithoutTraces) {
                            logger.error(MessageCode.EUA530, "", analysisLibVulnerability.getSha1() + ":" + analysisLibVulnerability.getVulnerability());
                            ResultStore.updateStatus(analysisLibVulnerability.getSha1(), VulnerabilityAnalysisResult.Status.FAILURE, analysisLibVulnerability.getVulnerability(), globalResult);
                        }
                    }
                }
            }
            logger.log("end reflection analysis");
        }
    }

    @Override
    public int getOrder() {
        return 5;
    }

    @Override
    public boolean isExperimental() {
        return false;
    }

    @SneakyThrows
    @Override
    public Map<ModuleEntry, Set<String>> analyzeArchive(final Collection<DependencyInfo> dependencies,
                                                        final AnalysisVulnerabilityElements elements,
                                                        final String appPath, final File dotDir,
                                                        final DotGraphStore traceStore,
                                                        final Map<Path, String> extractedArchives) {

        // Stored in the field so that resolveVulnerableElements can reuse the same classpath
        // later.
        classPath = joinClassPath(dependencies);

        prepareDirectory(dotDir);

        JdepsEnvironment jdepsEnvironment = new JdepsEnvironment(config.getJdepsPath());
        // jdeps writes its dot graphs into dotDir, which is prepared before and post-processed
        // after this step.
        jdepsEnvironment.generateDots(appPath, classPath, dotDir);

        prepareOutput(dotDir);

        // Traces are read from getOutputDir() rather than from dotDir.
        return resolveTraces(traceStore, getOutputDir(), extractedArchives);
    }

    @Override
    public Map<ModuleEntry, Set<String>> resolveTraces(final DotGraphStore traceStore, final String outputDir, final Map<Path, String> extractedArchives) {
        final TraceResolver traceResolver = new TraceResolver();
        return traceResolver.resolve(outputDir, traceStore, extractedArchives);
    }

    /**
     * Builds a callGraph for the given entry class and analysis scope
     *
     * @param vulnerability                vulnerability info
     * @param traceNumber                  class traces inner id
     * @param entryClass                   - the main class from which we shall start the flow.
     * @return the analysis result and whether any vulnerable element in it has traces
     */
    @SneakyThrows
    @Override
    protected Pair<GlobalAnalysisResult, Boolean> buildCallGraph(AnalysisLibVulnerability vulnerability, int actualNumberOfTraces, float traceNumber, String entryClass) {
        GlobalAnalysisResult analysisResult = new GlobalAnalysisResult();
        // Clears the flag stored under this thread's name, so the check at the end only reflects
        // what happens after this point.
        ZeroOneCfaBuilder.setFlag(Thread.currentThread().getName(), Boolean.FALSE);
        // Float division gives percent complete; for example, trace 3 of 12 reports 25.0, and zero
        // traces yields an infinite or NaN value.
        progressTracker.report(traceNumber / actualNumberOfTraces * 100.0, 5);

        // Holds at most one map, since only one call graph is built per call.
        final Set<Map<String, Set<AnalysisVulnerableElement>>> analyzedTraces = new HashSet<>();
        logger.safeLogInfo("try to build callGraph for entryClass: ", entryClass);
        // A null call graph leaves analyzedTraces empty, so the result is empty and no element has
        // traces.
        final CallGraph callGraph = callGraphBuilder.buildCallGraph(new File(getScopeFile()), entryClass);
        if (callGraph != null) {
            logger.safeLogInfo("done callGraph for entryClass: ", entryClass);
            // The name is workDir/call_graph_<vulnerability>_<entryClass> followed by a space and
            // ".dot"; it is only written when dumpCallGraph is set.
            final String dotFile = config.workDir + File.separator + "call_graph_" + vulnerability.getVulnerability() + "_" + entryClass
                    + " .dot";
            if (config.dumpCallGraph) {
                CallGraphAnalyzer.writeDotGraph(callGraph, dotFile);
            }
            analyzedTraces.add(new ResultMerger(collectedTraces).analyze(callGraph, vulnerability).getSha1ToVulnerableElements());
        }

        boolean haveVulnerableElements = false;
        for (Map<String, Set<AnalysisVulnerableElement>> traces : analyzedTraces) {
            analysisResult.append(traces);
            // Reassigned on each pass, so with more than one map only the last one would decide
            // the flag.
            haveVulnerableElements = traces.values().stream()
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList()).stream()
                    .anyMatch(ve -> !ve.getVulnerableTraces().isEmpty());
        }
        // Throws only when no trace was found and the per-thread flag was set during this build.
        if (!haveVulnerableElements && ZeroOneCfaBuilder.isFlagSet(Thread.currentThread().getName())) {
            throw new AnalysisException("missing target in callGraph");
        }
        return new Pair<>(analysisResult, haveVulnerableElements);

    }

    @Override
    protected void cleanUp() {
        // Closes the jars of the call graph builder's scope before the base cleanup runs.
        ClasspathWriter.closeAllJars(callGraphBuilder.analysisScope);
        super.cleanUp();
    }

    /**
     * Extracts the archive from appPath into result
     * Supports EAR and WAR archives.
     *
     * @param appPath Path to the app which to be extracted.
     * @return The directory the application was extracted to.
     */
    @SneakyThrows
    @Override
    public Path extractApplication(String appPath, Map<Path, String> result, NameSet nameSet) {
        final File f;
        Path appDir = null;
        try {
            f = Utils.existingCanonicalFile(appPath);
            appDir = Paths.get(config.workDir);
            // Only an "ear" extension selects the EAR extractor; war, jar and any other name go
            // through the WAR extractor.
            appExtractor = ArchiveUtils.archiveExtension(f.getName()).equals("ear") ? new EarExtractor(f, appDir, nameSet) : new WarExtractor(f, appDir, true, nameSet);
            appDir = appExtractor.extract(result);
            boolean containsClasses = false;
            // An IOException while walking is logged and leaves containsClasses false, which leads
            // to the exception below.
            try (Stream<Path> files = Files.walk(appDir)) {
                containsClasses = files.anyMatch(this::isClassFile);
            } catch (IOException e) {
                logger.error("Failed to validate app path.", e);
            }
            if (!containsClasses) {
                final String errorMsg = "Extracted appPath:" + appDir + " has no class files.";
                logger.error(MessageCode.EUA260, "No application classes to analyze. Please verify that the appPath artifact is not empty.", "");
                throw new UnsupportedFormatException(errorMsg);
            }
            return appDir;
        } catch (AnalysisException | IOException e) {
            throw new UnsupportedFormatException(e.getMessage());
        }
    }

    private boolean isClassFile(Path path) {
        // Only regular files whose names end in ".class" count; directories are ignored.
        return path.toFile().isFile() && path.toFile().getName().endsWith(".class");
    }

    @Override
    protected Set<String> flattenValues(Map<ModuleEntry, Set<String>> traces) {
        // Merges the trace sets of all entries into one set, so a trace shared by several entries
        // appears once.
        return traces.values().stream().flatMap(Set::stream).collect(Collectors.toSet());
    }

    @Override
    protected void shutdownExecutor(ExecutorService executor, String prefix) {
        // shutdown stops new tasks but neither waits for nor interrupts running ones, and the
        // prefix is unused.
        executor.shutdown();
    }

    /**
     * Override this method to allow filtering the inclusion of dependencies based on the type of analyzer.
     * Here, dependencies of scope "runtime" are kept only when isArchiveFile is set
     * or their system path is included.
     */
    @Override
    protected boolean filterDependency(AnalysisVulnerabilityElements vulns, String libPath, DependencyInfo depInfo, boolean isArchiveFile) {
        // The base decision is ANDed with the runtime rule, so this override can only exclude
        // dependencies. A runtime dependency survives only if it is an archive file or its system
        // path is included.
        boolean include = super.filterDependency(vulns, libPath, depInfo, isArchiveFile);
        if (isRuntimeScope(depInfo)) {
            final String path = depInfo.getSystemPath();
            include &= isArchiveFile || isIncluded(path);
            if (!include) {
                logger.log("Filtering runtime scope dependency - " + depInfo.getGroupId() + ":" + depInfo.getArtifactId());
            }
        }
        return include;
    }

    private static boolean isRuntimeScope(DependencyInfo dependency) {
        // The scope must equal "runtime" exactly; a null or differently cased scope counts as
        // non-runtime.
        return dependency.getScope() != null
                && dependency.getScope().equals("runtime");
    }

    /**
     * Returns true if the library is not of scope "runtime" or isArchiveFile is set.
     */
    @Override
    protected boolean shouldIncludeDependency(String libPath, DependencyInfo depInfo, boolean isArchiveFile) {
        // Unlike filterDependency, this does not consult isIncluded or the base class decision.
        return !isRuntimeScope(depInfo) || isArchiveFile;
    }
}
