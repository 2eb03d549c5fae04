/*
 * Runs an effective-usage vulnerability analysis over one application file and its dependency
 * graph, then writes per-dependency results back onto the caller's dependency objects. prioritize
 * checks the target path, deep-copies the dependencies, relinks deduped nodes, flattens the graph,
 * and asks a ServerSender for vulnerable elements. It then filters dependencies and elements and
 * passes an AnalysisContext to the subclass's analyze method. Translated results are set on the
 * working copies, and a finally block copies them by sha1 group to the caller's objects, so
 * results set before a failure still arrive. filteredSha1s, crossLanguageSha1s, badElements,
 * globalResult and metadata are filled during a run and never cleared by this class. Subclasses
 * supply the file-type checks, analyze, progress and traces.
 */
package unnamed;

import com.google.common.collect.Lists;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;

import lorlerix.analysis.server.AnalysisFrameworkDependencies;
import lorlerix.analysis.server.FSAgentServer;
import lorlerix.analysis.server.ServerSender;
import lorlerix.analysis.utils.AnalysisMetadata;
import lorlerix.analysis.utils.MessageCode;
import lorlerix.analysis.utils.Utils;
import lorlerix.analysis.utils.ViaLogger;
import lorlerix.analysis.utils.ViaMessage;
import lorlerix.analysis.vulnerabilities.BadElement;
import lorlerix.analysis.vulnerabilities.EuaResult;
import lorlerix.analysis.vulnerabilities.VulnerabilitiesAnalysis;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.CVE;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerabilityTrace;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerableElement;
import lorlerix.via.api.vulnerability.update.ApiTranslator;
import lorlerix.via.api.vulnerability.update.GlobalAnalysisResult;

/**
 * A flow for running the analysis.
 */
public abstract class AbstractEffectiveUsageAnalysis implements VulnerabilitiesAnalysis {

    private static final String NEWLINE = System.getProperty("line.separator");
    /**
     * The logger is named after the VulnerabilitiesAnalysis interface rather than this class, so
     * the banner and summary lines appear under that category.
     */
    private final static Logger LOGGER = LoggerFactory.getLogger(VulnerabilitiesAnalysis.class);

    protected AnalysisSettings settings;
    /**
     * Sha1s of dependencies rejected by filterDependencies, appended in rejection order; entries
     * may repeat or be null, and removeFilteredElements de-duplicates them before use.
     */
    private final List<String> filteredSha1s = new LinkedList<>();
    /**
     * cross language sha1
     * we do not analyze vulnerabilities for these dependencies.
     */
    private final Collection<String> crossLanguageSha1s = new LinkedList<>();

    /**
     * Only the "test" scope is excluded; checkDependencyFilters compares it with an exact,
     * case-sensitive contains.
     */
    private final Collection<String> ignoredScopes = Collections.singletonList("test");
    private final Map<String, Map<String, VulnerabilityAnalysisResult.Status>> sha1ToCveToStatus = new HashMap<>();
    /**
     * The caller's own collection; it is modified only by propagateVulnerabilityResults in the
     * finally block of prioritize.
     */
    protected Collection<DependencyInfo> dependencies;
    /**
     * A Gson deep copy of dependencies whose deduped nodes are given the children list of their
     * non-deduped twin by linkDedupedChildren.
     */
    protected Collection<DependencyInfo> analyzedDependencies;
    protected ProgressTracker progressTracker;
    /**
     * Elements recorded through addBadElement or addBadElementWithError; isBadElement scans this
     * list linearly, and it is written to bad_elements.json only when non-empty.
     */
    private List<BadElement> badElements = new LinkedList<>();
    protected ViaLogger viaLogger = ViaLogger.getInstance();
    protected AnalysisMetadata metadata = new AnalysisMetadata();
    /**
     * Shares the same metadata instance that prioritize later writes to metadata.json.
     */
    protected ResultUpdater resultUpdater = new ResultUpdater(metadata);
    protected Utils utils;
    private File frameworksReferenceFile;
    protected GlobalAnalysisResult globalResult = new GlobalAnalysisResult();
    /**
     * Set from the analyzeFrameworks parameter; when true, frameworksReferenceFile is taken from
     * analyzeFrameworksReference.
     */
    boolean analyzeFrameworks;

    /**
     * prioritize later writes params, debug, appPath and possibly jdepsExec into this settings
     * object, so the caller's instance is modified.
     */
    public AbstractEffectiveUsageAnalysis(AnalysisSettings settings){
        this.settings = settings;
    }

    @Override
    public int hashCode(){
        // Both overrides delegate to Object, so two analyses are equal only when they are the same
        // instance.
        return super.hashCode();
    }

    @Override
    public boolean equals(Object object){
        return super.equals(object);
    }

    @Override
    @Deprecated // Please use prioritize() instead of runAnalysis()
    public Collection<String> runAnalysis(ServerSender<AnalysisVulnerabilityElements> vulnerabilityFetcher,
                                          Collection<DependencyInfo> dependencies,
                                          Map<String, String> params) {
        // Returns only the distinct texts of reportable messages; the message codes that
        // prioritize groups by are dropped.
        prioritize(vulnerabilityFetcher, dependencies, params);
        return collectIssueMessages();
    }

    /**
     * Returns an EuaResult mapping each reportable message code to its distinct texts. Throwables
     * raised in the main steps are caught and logged as EUA170 instead of being thrown, so callers
     * learn about failures through the result's issues.
     */
    @Override
    public EuaResult prioritize(ServerSender<AnalysisVulnerabilityElements> vulnerabilityFetcher,
                                   Collection<DependencyInfo> dependencies,
                                   Map<String, String> params) {
        LOGGER.info("--------------------Effective Usage Analysis----------------------" + NEWLINE);
        // These diagnostic dumps come before the try block, so they are attempted even when the
        // parameters later prove invalid.
        viaLogger.logToFile(dependencies, "fsa.json");
        viaLogger.logToFile(System.getenv(), "system_info.json");
        viaLogger.logToFile(System.getProperties(), "system_properties.json");
        Map<String, String> runtimeInfo = new HashMap<>();
        Runtime runTime = Runtime.getRuntime();
        runtimeInfo.put("max_memory", String.valueOf(runTime.maxMemory()));
        runtimeInfo.put("free_memory", String.valueOf(runTime.freeMemory()));
        runtimeInfo.put("total_memory", String.valueOf(runTime.totalMemory()));
        runtimeInfo.put("available_processers", String.valueOf(runTime.availableProcessors()));
        viaLogger.logToFile(runtimeInfo, "runtime_info.json");
        // Stays null until the dependency tree is built; the finally block uses that to skip
        // propagation when the run failed earlier.
        Collection<DependencyInfo> dependenciesToAnalyze = null;
        try {
            viaLogger.logToFile(params, "ua_params.json");

            utils = new Utils();
            GraphUtils.ensureDirectory(settings.outputDir);

            // The whitelist is created only when AnalysisLibVulnerability reports it still needs
            // one, so repeated runs reuse the existing index.
            if (AnalysisLibVulnerability.shouldInitializeWhitelist()){
                AnalysisLibVulnerability.setWhitelist(new CveIndex());
            }

            settings.params = params;
            // parseBoolean gives false for a missing key or any value other than "true" in any
            // letter case; for example, "TRUE" enables debug, while "yes" and null do not.
            settings.debug = Boolean.parseBoolean(params.get("viaDebug"));

            final boolean shouldWriteLogToFile = settings.debug;
            ViaLogger.getInstance().setShouldWriteToFile(shouldWriteLogToFile);
            // Created after the debug flag is known, because the tracker and the logger's file
            // output both follow it.
            this.progressTracker = new DebugProgressTracker(shouldWriteLogToFile);
            analyzeFrameworks = Boolean.parseBoolean(params.get("analyzeFrameworks"));
            if (analyzeFrameworks) {
                // frameworksReferenceFile stays null unless the flag is set; the file is read
                // later only if it also exists.
                frameworksReferenceFile = new File(params.get("analyzeFrameworksReference"));
            }
            // The jdeps executable from settings is overridden only when JDEPS_EXEC is present,
            // even if its value is empty.
            if (params.containsKey("JDEPS_EXEC")){
                settings.jdepsExec = params.get("JDEPS_EXEC");
            }
            // Check params
            String appPath = params.get("appPath");
            // A missing appPath makes the File constructor throw NullPointerException, which
            // reaches the outer catch and is logged as an unexpected error.
            File fileToScan = new File(appPath);
            String expectedFormat = String.format("Check that the -appPath parameter specifies a path to a valid %s file.", getTargetFileType());

            // Existence is checked first so the logged reason can tell a missing file from one the
            // subclass rejects.
            if(!fileToScan.exists() || !isValidTargetFile(fileToScan)){
                String message = fileToScan.exists() ? "invalid file type" : "file does not exist";
                this.viaLogger.error(
                        MessageCode.EUA190,
                        expectedFormat,
                        message);
                // This exception is caught below, so an invalid target produces both EUA190 and
                // EUA170 messages and no results.
                throw new AnalysisException("invalid target file:" + appPath);
            }

            metadata.setAppPath(appPath);
            this.settings.appPath = appPath;
            progressTracker.begin();

            //init inner data structures
            this.dependencies = dependencies;
            // The copy lets later steps clear and replace children lists without touching the
            // caller's objects; results return only through propagateVulnerabilityResults.
            this.analyzedDependencies = copyDependencies(this.dependencies);
            // Must run before flattening so that deduped nodes carry the children of their twin
            // when the graph is walked.
            linkDedupedChildren(analyzedDependencies);

            // Prepare data structures
            Collection<DependencyInfo> copy = copyDependencies(this.dependencies);

            // keys holds each kept dependency's sha1, or its toString when the sha1 is null. A
            // root is skipped if either form was already seen, for example as a child of an
            // earlier root.
            Set<DependencyInfo> uniqueDependencies = new HashSet<>();
            Set<String> keys = new HashSet<>();
            // collectUniqueDependencies clears the children collection of every node it keeps
            // after recursing into it, so the tree walk below mostly adds the kept nodes
            // themselves.
            copy.forEach(dep -> {
                if (!keys.contains(dep.getSha1()) && !keys.contains(dep.toString())) {
                    collectUniqueDependencies(dep, uniqueDependencies, keys);
                }
            });
            // The list order follows HashSet iteration, so the order in which dependencies are
            // sent and analyzed is not the input order.
            List<DependencyInfo> uniqueDeps = Lists.newArrayList(uniqueDependencies);

            Collection<DependencyInfo> dependencyTree = new LinkedList<>();
            uniqueDeps.forEach(ud -> {
                collectDependencyTree(ud, dependencyTree);
            });
            dependenciesToAnalyze = dependencyTree;
            // An empty result, for example when every root is deduped, throws
            // NoDependenciesException, which the outer catch logs like any other failure.
            if (dependenciesToAnalyze.isEmpty()) {
                throw new NoDependenciesException("No dependencies to analyze.");
            }

            metadata.startScan();
            // Progress is reported twice with whatever getProgress returns at this point, before
            // the server is queried.
            progressTracker.report(getProgress());
            progressTracker.report(getProgress());

            // Throws AnalysisException when the sender fails, which skips every remaining step
            // except the finally block.
            AnalysisVulnerabilityElements vulnerabilityElements = queryVulnerabilityElements(vulnerabilityFetcher, dependenciesToAnalyze);
            if (vulnerabilityElements != null){
                this.viaLogger.logToFile(vulnerabilityElements, "app.json");
            }
            AnalysisContext contextForSilentAnalysis;
            // A null or empty reply selects AnalysisContext.EMPTY, for which runSilentAnalysis
            // returns an empty result without calling analyze.
            if(vulnerabilityElements == null || vulnerabilityElements.isEmpty()){
                this.viaLogger.log("No vulnerable elements. Ending analysis.");
                contextForSilentAnalysis = AnalysisContext.EMPTY;
            }
            else {
                final String applicationPath = settings.appPath;
                // Filter out dependencies that should not be analyzed.
                Collection<DependencyInfo> irrelevantElementsFiltered = filterDependencies(vulnerabilityElements, dependenciesToAnalyze, applicationPath);

                /* collect dependencies package/namespaces */
                AnalysisFrameworkDependencies frameworks = new AnalysisFrameworkDependencies();
                // Without a readable reference file, framework classes are still requested from
                // the filtered dependencies using whatever AnalysisFrameworkDependencies holds by
                // default.
                if (frameworksReferenceFile != null && frameworksReferenceFile.exists()){
                    frameworks.readFrameworksFile(frameworksReferenceFile);
                }
                NameSet frameworkClassNames = frameworks.getFrameworkClasses(irrelevantElementsFiltered);

                viaLogger.logToFile(irrelevantElementsFiltered, "fsa_filtered.json");
                // Drops server elements for every sha1 that filterDependencies rejected, before
                // the result updater sees them.
                removeFilteredElements(vulnerabilityElements);
                // update the global result from the server reply
                this.resultUpdater.update(vulnerabilityElements, globalResult, this.settings.mode.equals(AnalysisSettings.MODE_AUTO) ? AnalysisSettings.MODE_UNSET : this.settings.mode);

                // remove elements of dependencies that are out of the scope of our support
                Set<String> crossLanguageDeps = globalResult.getSha1ToCveToStatus()
                        .entrySet()
                        .stream()
                        .filter(sha1ToCveToStatusEntry -> sha1ToCveToStatusEntry.getValue().containsValue(VulnerabilityAnalysisResult.Status.CROSS_LANGUAGE))
                        .map(sha1ToCveToStatusEntry -> sha1ToCveToStatusEntry.getKey().toLowerCase())
                        .collect(Collectors.toSet());
                // Both sides are lower-cased, so a status key "ABC1" removes the elements stored
                // under "abc1"; dependencies marked cross-language are not analyzed.
                vulnerabilityElements.getSha1ToElements().entrySet().removeIf(sha1ToElements -> crossLanguageDeps.contains(sha1ToElements.getKey().toLowerCase()));
                if (!crossLanguageDeps.isEmpty()) {
                    viaLogger.log("crossLanguageSha1s: " + String.join(",", crossLanguageDeps));
                }
                // Stores lower-cased sha1s, which applyVulnerabilityResults matches against
                // StringUtils.lowerCase of each dependency's sha1.
                crossLanguageSha1s.addAll(crossLanguageDeps);

                // create the output directory
                File dir = new File(settings.outputDir);
                // mkdirs also creates missing parents; its boolean result is ignored, so an
                // existing directory is fine.
                dir.mkdirs();

                //create a context
                contextForSilentAnalysis = new AnalysisContext(applicationPath, irrelevantElementsFiltered, frameworkClassNames, vulnerabilityElements);
            }

            // Merges the analysis output into globalResult, which the result updater has already
            // filled from the server reply.
            this.globalResult.appendResults(runSilentAnalysis(contextForSilentAnalysis));
            progressTracker.report(getProgress());

            // On a global failure no translated results are set, so the finally block finds
            // nothing to propagate and the caller's dependencies keep their existing results.
            if(!this.globalResult.isGlobalFailure()) {
                Set<VulnerabilityAnalysisResult> analysisResults = ApiTranslator.translate(this.globalResult, getAnalysisTraces());
                progressTracker.report(getProgress());
                viaLogger.safeLogInfo("analysisResult: ", analysisResults);
                // The EMPTY context is passed too, so every dependency still gets at least an
                // empty result when the server reported nothing.
                applyVulnerabilityResults(contextForSilentAnalysis, dependenciesToAnalyze, analysisResults);
                progressTracker.report(getProgress());
                this.viaLogger.logToFile(dependenciesToAnalyze, "result.json");
            }

            // endScan is skipped when an exception reaches the catch, so the reported duration
            // then depends on metadata's handling of an unfinished scan.
            metadata.endScan();
            progressTracker.end();
        }
        catch (Throwable e){
            // Catching Throwable also swallows Errors such as OutOfMemoryError; each is logged
            // with its stack trace and then reported as EUA170.
            this.viaLogger.error("Unexpected error, message: " + e + "\n" + ExceptionUtils.getStackTrace(e));
            if(e.getCause()!= null){
                this.viaLogger.error("cause = " + e.getCause().toString());
            }
            this.viaLogger.error(
                    MessageCode.EUA170,
                    "",
                    "runAnalysis");
        }
        finally {
            // in case dependenciesToAnalyze is null, this step will be no-op
            if (dependenciesToAnalyze != null) {
                // Runs even after a failure, so whatever results were set on the working copies
                // reach the caller's dependencies. For each key from utils.groupBySha1, the first
                // working copy that has a result supplies it to every caller dependency under that
                // key.
                propagateVulnerabilityResults(this.dependencies, dependenciesToAnalyze);
            }
            // Written in finally so metadata.json exists on success and on failure.
            this.viaLogger.logToFile(metadata, "metadata.json", new MetadataAdapter());
        }
        try{
            // Runs after the finally block; since cleanupTempFiles uses SneakyThrows, an
            // IOException from it arrives here and is logged as EUA150 instead of failing the run.
            this.cleanupTempFiles();
        }
        catch (Exception ex){
            // Joining a single element adds no separator, so the text is just ":" followed by the
            // exception message.
            String exceptionMessages = String.join(System.lineSeparator(),
                    ":" + ex.getMessage()
            );
            this.viaLogger.log(MessageCode.EUA150 + ": " + exceptionMessages);
        }

        int totalSeconds = (int) this.metadata.getTotalScanSeconds();
        // Converts seconds to h:mm:ss; for example, 3725 seconds gives 3725/3600 = 1 hour, 125/60
        // = 2 minutes, 3725%60 = 5 seconds, so "1:02:05". A negative value keeps its sign in
        // front.
        long seconds = Duration.ofSeconds(totalSeconds).getSeconds();
        long absSeconds = Math.abs(seconds);
        String formattedDuration = String.format("%d:%02d:%02d", absSeconds / 3600L, absSeconds % 3600L / 60L, absSeconds % 60L);
        String duration = seconds < 0L ? "-" + formattedDuration : formattedDuration;
        LOGGER.info("Analysis finished (" + duration + ")" + "                                         " + NEWLINE);
        LOGGER.info("SUMMARY");
        LOGGER.info("----------------------------------------" + NEWLINE);
        // Lists the distinct reportable texts when any error was logged; the log file path is
        // added only in debug mode, because cleanupTempFiles deletes the log otherwise.
        if (viaLogger.hasErrors()){
            LOGGER.info("Issues encountered during analysis:" + System.lineSeparator() + String.join(System.lineSeparator(), collectIssueMessages()));
            if (settings.debug) {
                LOGGER.info("For more details please check the log file :" + this.viaLogger.getFilename());
            }
        }
        else {
            LOGGER.info("[EUA000] Analysis completed successfully");
        }
        LOGGER.info("------------------------------------------------------------------" + NEWLINE);
        if (badElements.size() > 0) {
            viaLogger.logToFile(badElements, "bad_elements.json");
        }
        // Groups reportable messages by code with the texts de-duplicated per code; for example,
        // two identical EUA010 texts become a single entry.
        final Map<String, Set<String>> issues = this.viaLogger.getMessages().stream()
                .filter(msg->isReportableMessage(msg))
                .collect(Collectors.groupingBy(
                        ViaMessage::getCode,
                        Collectors.mapping(
                                ViaMessage::getText,
                                Collectors.toSet())));
        return new EuaResult(issues);
    }

    private boolean isReportableMessage(ViaMessage msg){
        // A message counts when it is an issue and its code is not EUA-internal; an issue with a
        // null code also counts.
        return msg.isIssue() && !(msg.code != null && msg.code.isEuaInternal());
    }

    /**
     * A JSON round trip through Gson produces objects that share nothing with the input, so only
     * state that Gson serializes survives in the copy.
     */
    private static Collection<DependencyInfo> copyDependencies(Collection<DependencyInfo> dependencies){
        LinkedList<DependencyInfo> dependencyInfos = new LinkedList<>();
        Gson gson = new Gson();
        dependencies.forEach(dependency -> dependencyInfos.add(gson.fromJson(gson.toJson(dependency), DependencyInfo.class)));
        return dependencyInfos;
    }

    /**
     * Both sides are grouped with the same utils.groupBySha1, so each key from the working copies
     * is looked up among the caller's dependencies.
     */
    private void propagateVulnerabilityResults(Collection<DependencyInfo> to, Collection<DependencyInfo> from) {
        final Map<String, List<DependencyInfo>> fromBySha1 = utils.groupBySha1(from);
        final Map<String, List<DependencyInfo>> toBySha1 = utils.groupBySha1(to);
        BiConsumer<? super String, ? super List<DependencyInfo>> propagate = (key, value) -> {
            // The same result instance is assigned to every caller dependency in the group; it is
            // not copied.
            toBySha1.get(key).forEach(d -> {
                final Optional<DependencyInfo> raw = value.stream()
                        .filter(e -> e.getVulnerabilityAnalysisResult() != null)
                        .findFirst();
                if (raw.isPresent()){
                    d.setVulnerabilityAnalysisResult(raw.get().getVulnerabilityAnalysisResult());
                }
            });

        };
        fromBySha1.forEach(propagate);
    }

    private Set<String> collectIssueMessages(){
        // Set semantics remove duplicate texts, and the codes are dropped, unlike the grouped map
        // in prioritize.
        return this.viaLogger.getMessages().stream().filter(this::isReportableMessage).map(ViaMessage::getText).collect(Collectors.toSet());
    }

    protected abstract String getTargetFileType();

    protected abstract GlobalAnalysisResult analyze(AnalysisContext context);

    /**
     * Read after each major phase of prioritize and passed straight to the progress tracker.
     */
    protected abstract double getProgress();

    /**
     * Trace id to its call path, the application's method first.
     */
    protected abstract Map<String, List<String>> getAnalysisTraces();

    /**
     * Used both for the application file, through isValidTargetFile, and for each dependency
     * system path in checkDependencyFilters.
     */
    protected abstract boolean isSupportedFileType(File file);

    /**
     * Cleanup used resources such as filesystem temp work directories and files.
     */
    @SneakyThrows
    protected void cleanupTempFiles() {
        // In debug mode everything is kept for inspection; otherwise the log file, the output
        // directory and the log file's parent directory are removed, and deleteDirectory does
        // nothing for a missing directory.
        if (!settings.debug) {
            if(viaLogger.getFilename().toFile().exists()){
                Files.delete(viaLogger.getFilename());
            }
            FileUtils.deleteDirectory(Paths.get(settings.outputDir).toFile());
            FileUtils.deleteDirectory(viaLogger.getFilename().getParent().toFile());
        }
    }

    /**
     * Depth-first walk that skips deduped nodes and children whose sha1 or toString was already
     * seen, then clears each kept node's children. For example, with root A(a) and children B(b)
     * and C(b), A and B are kept, C is skipped, and A's children are emptied.
     */
    private void collectUniqueDependencies(DependencyInfo dep, Collection<DependencyInfo> uniqueDeps, Set<String> sha1s) {
        // Skip graph traversing
        if (dep.isDeduped()){
            return;
        }
        uniqueDeps.add(dep);
        // A dependency without a sha1 is keyed by its toString, so such dependencies are told
        // apart only by that string.
        if (dep.getSha1() != null) {
            sha1s.add(dep.getSha1());
        } else {
            sha1s.add(dep.toString());
        }
        dep.getChildren().forEach(child -> {
            if (!sha1s.contains(child.getSha1()) && !sha1s.contains(child.toString())) {
                collectUniqueDependencies(child, uniqueDeps, sha1s);
            }
        });
        dep.getChildren().clear();
    }

    /**
     * Recursive and without a visited set, so a node reachable along two paths is added twice;
     * after collectUniqueDependencies the nodes are usually childless.
     */
    private void collectDependencyTree(DependencyInfo dep, Collection<DependencyInfo> dependencies) {
        dependencies.add(dep);
        dep.getChildren().forEach(child -> {
            collectDependencyTree(child, dependencies);
        });
    }


    /**
     * With server elements, children are filtered bottom-up and replaced before their parent is
     * judged, so rejected children are dropped and their sha1s are recorded. hasServerElement
     * needs an exact, case-sensitive sha1 key in the reply.
     */
    private Collection<DependencyInfo> filterDependencies(AnalysisVulnerabilityElements vulnerabilityElements, Collection<DependencyInfo> dependencies, String applicationPath) {
        List<DependencyInfo> filteredDependencies = new LinkedList<>();
        for (DependencyInfo dependency : dependencies) {
            // The null branch uses shouldAnalyzeDependency, which always passes hasServerElement
            // as false and does not pre-filter children here.
            if (vulnerabilityElements == null) {
                boolean shouldAnalyze = shouldAnalyzeDependency(vulnerabilityElements, applicationPath, dependency);
                keepOrFilterDependency(filteredDependencies, dependency, shouldAnalyze);
            } else {
                Collection<DependencyInfo> children = dependency.getChildren();
                Collection<DependencyInfo> filteredChildren = filterDependencies(vulnerabilityElements, children, applicationPath);
                dependency.setChildren(filteredChildren);
                boolean hasServerElement = vulnerabilityElements.getSha1ToElements().containsKey(dependency.getSha1());
                boolean shouldAnalyze = checkDependencyFilters(vulnerabilityElements, applicationPath, dependency, hasServerElement);
                keepOrFilterDependency(filteredDependencies, dependency, shouldAnalyze);
            }
        }
        return filteredDependencies;
    }

    private void keepOrFilterDependency(List<DependencyInfo> filteredDependencies, DependencyInfo dependency, boolean shouldAnalyzeDependency) {
        if (shouldAnalyzeDependency) {
            filteredDependencies.add(dependency);
        } else {
            // The sha1 is recorded even when null; removeFilteredElements later de-duplicates
            // these entries.
            filteredSha1s.add(dependency.getSha1());
        }
    }


    protected boolean shouldAnalyzeDependency(AnalysisVulnerabilityElements vulnerabilityElements, String applicationPath, DependencyInfo dependencyInfo) {
        return checkDependencyFilters(vulnerabilityElements, applicationPath, dependencyInfo, false);
    }

    /**
     * Checks run in order: the application-path check when enabled, then the "test" scope, then a
     * missing system path, then the package type. Only after all pass is the dependency kept, and
     * only if at least one path is a non-empty file of a supported type.
     */
    protected boolean checkDependencyFilters(AnalysisVulnerabilityElements elements, String applicationPath, DependencyInfo dependency, boolean hasServerElement) {
        try {
            if (isApplicationSystemPathCheckEnabled()) {
                String dependencySystemPath = dependency.getSystemPath();
                // Canonical paths resolve relative parts and links, so "./app.jar" and
                // "/work/app.jar" compare equal when they name the same file; a dependency
                // pointing at the application itself is rejected.
                boolean dependencySystemPathInsideApplication = dependencySystemPath != null && new File(dependencySystemPath).getCanonicalPath().equals(new File(applicationPath).getCanonicalPath());
                if (dependencySystemPathInsideApplication) {
                    viaLogger.error("Dependency Info has application systemPath. Sha1: " + dependency.getSha1() + " system paths: " + String.join(",", getSystemPaths(dependency)));
                    return false;
                }
            }
        } catch (IOException e) {
            viaLogger.error("IOException: failed to compare Dependency Info systemPath to application system path." +
                    "Sha1: " + dependency.getSha1() + " system paths: " + String.join(",", getSystemPaths(dependency)) + " Exception message: " + e.getMessage());
            // A path that cannot be resolved rejects the dependency instead of letting the failure
            // end the filtering.
            return false;
        }
        boolean valid = true;
        if (ignoredScopes.contains(dependency.getScope())) {
            valid = false;
            viaLogger.log("Ignoring dependency with scope " + dependency.getScope() + ", Sha1: " + dependency.getSha1() + " artifactId: " +
                    dependency.getArtifactId() + " groupId: " + dependency.getGroupId());
        } else if (getSystemPaths(dependency).isEmpty()) {
            valid = false;
            logDependencyFiltered(dependency);
        } else if (!isSupportedPackageType(dependency.getType())) {
            valid = false;
            viaLogger.debug("Invalid package type filtered: " + dependency.getType() + " (artifactId:" + dependency.getArtifactId() + ") , sha1: " + dependency.getSha1());
        }
        if (valid) {
            boolean hasValidSystemPath = false;
            for (String path : getSystemPaths(dependency)) {
                // Runs once per system path, so children are filtered again here in addition to
                // the recursion in filterDependencies; with the default getSystemPaths there is at
                // most one path.
                dependency.setChildren(filterDependencies(elements, dependency.getChildren(), applicationPath));
                // One good path is enough to keep the dependency; later bad paths are still
                // logged.
                if (isNonEmptyFilePath(path) && isSupportedFileType(new File(path))) {
                    hasValidSystemPath = hasValidSystemPath || true;
                    continue;
                }
                else {
                    // With the default isDependencyAccepted returning true, every rejected path
                    // produces an EUA010 error rather than a debug line.
                    if (isDependencyAccepted(path, dependency, hasServerElement)) {
                        logDependencyFiltered(dependency);
                    } else {
                        viaLogger.debug("Invalid dependency filtered: " + path + " (artifactId:" + dependency.getArtifactId() + ") , sha1: " + dependency.getSha1());
                    }
                }


            }
            return hasValidSystemPath;
        }
        return false;
    }

    /**
     * for subclass
     * @param hasServerElement -server returned a library element
     */
    protected boolean isDependencyAccepted(String systemPath, DependencyInfo dependency, boolean hasServerElement) {
        return true;
    }

    private void logDependencyFiltered(DependencyInfo dependency) {
        // Logged through error, so a filtered dependency makes hasErrors true and can appear in
        // the summary issues.
        viaLogger.error(MessageCode.EUA010, "(artifactId:" + dependency.getArtifactId() + ")",
                "artifactId: " + dependency.getArtifactId() +", sha1: " + dependency.getSha1());
    }

    /**
     * Returns at most one path here: the dependency's system path, or an empty list when it is
     * null, which checkDependencyFilters treats as a reason to filter.
     */
    protected List<String> getSystemPaths(DependencyInfo dependency) {
        String systemPath = dependency.getSystemPath();
        if (systemPath != null) {
            return Collections.singletonList(systemPath);
        }
        return Collections.emptyList();
    }

    protected final boolean isNonEmptyFilePath(String path){
        // A blank string, a missing file or a zero-length file all give false.
        return StringUtils.isNotBlank(path) && isNonEmptyFile(new File(path));
    }

    protected abstract boolean isApplicationSystemPathCheckEnabled();

    /**
     * Each server result is assigned to all dependencies grouped under its match value (none when
     * no dependency has that exact sha1). Then every dependency still without a result gets an
     * empty one, and cross-language dependencies, their sha1s compared in any letter case, get one
     * empty element set per CVE with the server's statuses.
     */
    private void applyVulnerabilityResults(AnalysisContext registry, Collection<DependencyInfo> dependencies, Set<VulnerabilityAnalysisResult> serverReply){
        // A reply whose match value is not a key from groupBySha1 updates no dependency.
        final Map<String, List<DependencyInfo>> mappedDependencies = utils.groupBySha1(dependencies);
        serverReply.forEach(vulnerabilityAnalysisResult -> {
            Collection<DependencyInfo> dependencyInfos = mappedDependencies.getOrDefault(vulnerabilityAnalysisResult.getMatchValue(), Collections.emptyList());
            dependencyInfos.forEach(dep -> dep.setVulnerabilityAnalysisResult(vulnerabilityAnalysisResult));
        });
        // Regrouped after results were assigned; the group lists are then walked to fill in
        // missing results.
        final Map<String, List<DependencyInfo>> dependencyMap = utils.groupBySha1(dependencies);
        for (List<DependencyInfo> group : dependencyMap.values()) {
            // The first dependency of a group supplies the sha1, additionalSha1 and fullHash used
            // to match server elements for the whole group.
            String sha1 = group.iterator().next().getSha1();
            String additionalSha1 = group.iterator().next().getAdditionalSha1();
            String fullHash = group.iterator().next().getFullHash();

            for (DependencyInfo dependency : group) {
                if (dependency.getVulnerabilityAnalysisResult() == null) {
                    VulnerabilityAnalysisResult vulnerabilityAnalysisResult = new VulnerabilityAnalysisResult();
                    dependency.setVulnerabilityAnalysisResult(vulnerabilityAnalysisResult);
                    if(crossLanguageSha1s.contains(StringUtils.lowerCase(dependency.getSha1()))){
                        // The server may write the sha1 in another letter case than the dependency.
                        final Map<String, VulnerabilityAnalysisResult.Status> cveToStatus = globalResult.getSha1ToCveToStatus().entrySet().stream()
                                .filter(entry -> entry.getKey().equalsIgnoreCase(dependency.getSha1())).findFirst().get().getValue();
                        vulnerabilityAnalysisResult.setVulnerableElementsStatus(cveToStatus);
                        cveToStatus.forEach((cve, status) ->{
                            // Each CVE gets an empty element set, so its status is reported
                            // without any vulnerable elements.
                            vulnerabilityAnalysisResult.getVulnerableElements().put(cve, Collections.emptySet());
                        });
                    }
                }
            }
            applyMatchedResult(registry, group, sha1, additionalSha1, fullHash);
        }
    }

    /**
     * Looks up the group's elements under sha1, then additionalSha1, then fullHash, and uses the
     * first key present. It edits only the result object of the group's first dependency; other
     * dependencies see the change only when they share that instance.
     */
    private void applyMatchedResult(AnalysisContext registry, List<DependencyInfo> dependencies, String sha1, String additionalSha1, String fullHash) {
        String matchKey = sha1;
        final Map<String, Collection<AnalysisLibVulnerability>> sha1ToElements = registry.elements.getSha1ToElements();

        if (!sha1ToElements.containsKey(matchKey)) {
            matchKey = additionalSha1;
        }
        if (!sha1ToElements.containsKey(matchKey)) {
            matchKey = fullHash;
        }

        if (sha1ToElements.containsKey(matchKey)) {
            final VulnerabilityAnalysisResult vulnerabilityAnalysisResult = dependencies.iterator().next().getVulnerabilityAnalysisResult();
            for (AnalysisLibVulnerability element : sha1ToElements.get(matchKey)) {
                // Only elements whose own sha1 equals the chosen key are applied; the match value
                // records whether the element was added by full hash, additional sha1 or plain
                // sha1.
                if (element.getSha1().equals(matchKey)){
                    if (element.isAddedByFullHash()) {
                        vulnerabilityAnalysisResult.setMatchValue(fullHash);
                    } else if (element.isAddedByAdditionalSha1()) {
                        vulnerabilityAnalysisResult.setMatchValue(additionalSha1);
                    } else {
                        vulnerabilityAnalysisResult.setMatchValue(matchKey);
                    }

                    boolean isFirstTimeVulnerabilityDetection;
                    String vulnerability = element.getVulnerability();
                    // A CVE counts as first detected when no status is recorded for it under the
                    // element's sha1 and no trace for it has code invocations; each such element
                    // calls incrementGreenShield once.
                    isFirstTimeVulnerabilityDetection = !globalResult.getSha1ToCveToStatus().
                            getOrDefault(element.getSha1(), new HashMap<>())
                            .containsKey(element.getVulnerability())
                            && !hasInvokedVulnerabilityTrace(element);

                    if (isFirstTimeVulnerabilityDetection) {
                        metadata.incrementGreenShield(new CVE(vulnerability, element.getSha1()));
                    }

                    // A CVE with no recorded status is reported as SUCCESS.
                    final VulnerabilityAnalysisResult.Status status = globalResult.getSha1ToCveToStatus().
                            getOrDefault(element.getSha1(), new HashMap<>())
                            .getOrDefault(vulnerability, VulnerabilityAnalysisResult.Status.SUCCESS);
                    vulnerabilityAnalysisResult.getVulnerableElementsStatus().put(vulnerability, status);
                    // Element sets already filled by the translated results are kept; an empty set
                    // is added only for CVEs not yet present.
                    if (!vulnerabilityAnalysisResult.getVulnerableElements().containsKey(vulnerability)) {
                        vulnerabilityAnalysisResult.getVulnerableElements().put(vulnerability, Collections.emptySet());
                    }
                }
            }
        }
    }

    /**
     * True when any trace under the element's sha1 is for the same CVE and has at least one code
     * invocation; the labeled break leaves both loops at the first match.
     */
    private boolean hasInvokedVulnerabilityTrace(AnalysisLibVulnerability element) {
        boolean result = false;
        Map<String, Collection<AnalysisVulnerableElement>> sha1ToVulnerableElements = globalResult.getSha1ToVulnerableElements();
        if (sha1ToVulnerableElements.containsKey(element.getSha1())){
            outerLoop:
            for (AnalysisVulnerableElement vulnerableElement : sha1ToVulnerableElements.get(element.getSha1())) {
                for (AnalysisVulnerabilityTrace vulnerabilityTrace : vulnerableElement.getVulnerableTraces()) {
                    if(vulnerabilityTrace.getVulnerability().equals(element.getVulnerability()) &&
                            vulnerabilityTrace.getCodeInvocations().size() > 0){
                        result = true;
                        break outerLoop;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Accepts every package type by default, so only a subclass can filter on dependency type.
     */
    protected boolean isSupportedPackageType(String type){
        return true;
    }

    @SneakyThrows
    private AnalysisVulnerabilityElements queryVulnerabilityElements(ServerSender<AnalysisVulnerabilityElements> sender, Collection<DependencyInfo> dependencies){
        try {
            viaLogger.log("sendCheckVulnerabilities");
            // endElementsQuery is skipped when send throws, so the query timing stays open on
            // failure.
            metadata.startElementsQuery();
            final AnalysisVulnerabilityElements res = sender.send(dependencies);
            metadata.endElementsQuery();
            viaLogger.log("serverElements Received");
            return res;
        }
        catch(Exception ex){
            // Builds "message cause" text; a null message becomes the word "null" through string
            // concatenation.
            String errorMessage = ex.getMessage();
            if(ex.getCause() != null){
                errorMessage += " " + ex.getCause().toString();
            }
            final String finalErrMessage = "sendCheckVulnerabilities: " + errorMessage;
            // InvalidAnalysisInputException is not logged here, but like all failures it is
            // rethrown as AnalysisException; the organization-not-enabled case is logged as EUA025
            // and everything else as EUA020.
            if(!(ex instanceof InvalidAnalysisInputException)){
                MessageCode code = MessageCode.EUA020;
                if(ex instanceof FSAgentServer.OrganizationEUANotEnabledException){
                    code = MessageCode.EUA025;
                }
                this.viaLogger.error(
                        code,
                        "",
                        finalErrMessage);
            }
            throw new AnalysisException(finalErrMessage);
        }
    }

    private void removeFilteredElements(AnalysisVulnerabilityElements vulnerabilityElements) {
        // Copying into a HashSet removes repeated sha1s, so each one is removed and logged at most
        // once.
        Set<String> filteredSha1sCopy = new HashSet<>(this.filteredSha1s);
        for (String sha1 : filteredSha1sCopy) {
            // Logs only when the reply really held elements for that sha1.
            if(vulnerabilityElements.getSha1ToElements().remove(sha1) != null){
                this.viaLogger.log(String.format("element of a filtered dependency [%s] will not be analyzed", sha1));
            }

        }
    }

    // Runs the analysis with System.err silenced.
    @SneakyThrows
    private GlobalAnalysisResult runSilentAnalysis(AnalysisContext context){
        GlobalAnalysisResult runResult;
        // System.err is JVM-wide, so output from other threads is also discarded while analyze
        // runs; the saved stream is restored in finally even if analyze throws.
        final PrintStream err = System.err;
        try (PrintStream nullStream = new NullPrintStream()){
            // silence stack traces printed during analysis.
            System.setErr(nullStream);
            // Compared by identity with the EMPTY instance, so only that exact object skips
            // analyze.
            if (context != AnalysisContext.EMPTY){
                this.viaLogger.log("start analysis");
                runResult = analyze(context);
                this.viaLogger.log("analysis end");
            }
            else{
                runResult = new GlobalAnalysisResult();
            }
        }
        finally {
            System.setErr(err);
        }
        return runResult;
    }

    /**
     * Defaults to the supported file-type check; subclasses can add further conditions on the
     * target file.
     */
    protected boolean isValidTargetFile(File file){
        return isSupportedFileType(file);
    }

    /**
     * A first breadth-first pass maps each non-deduped node's sha1 to that node, the last one
     * visited winning for repeated sha1s. A second pass gives each deduped node that node's
     * children collection, shared rather than copied, and does not descend below deduped nodes.
     */
    private static void linkDedupedChildren(Collection<DependencyInfo> dependencies) {
        final Map<NamedString, DependencyInfo> resolver = new HashMap<>();
        final Queue<DependencyInfo> bfsQueue = new LinkedList<>(dependencies);
        while (!bfsQueue.isEmpty()) {
            final DependencyInfo element = bfsQueue.poll();
            if (!element.isDeduped()) {
                final NamedString key = new NamedString(element.getSha1());
                resolver.put(key, element);
                if (element.getChildren() != null) {
                    bfsQueue.addAll(element.getChildren());
                }
            }
        }

        final Queue<DependencyInfo> bfsQ = new LinkedList<>(dependencies);
        while(!bfsQ.isEmpty()){
            final DependencyInfo polled = bfsQ.poll();
            if(polled.isDeduped()){
                final NamedString key = new NamedString(polled.getSha1());
                // Deduped nodes with a null sha1 or no non-deduped twin keep their own children.
                if (key.value != null && resolver.containsKey(key)){
                    polled.setChildren(resolver.get(key).getChildren());
                }
            }
            else {
                bfsQ.addAll(polled.getChildren());
            }
        }
    }

    private static BadElement createBadElement(AnalysisLibVulnerability libVulnerability, VulnerableElement element, ElementErrors syntaxErrors) {
        BadElement badElement = new BadElement(element, libVulnerability.getArtifactId(), libVulnerability.getVulnerability(),libVulnerability.getSha1());
        // Without syntax errors the bad element carries no parse or syntax error details.
        if (syntaxErrors != null) {
            badElement.setParseError(syntaxErrors.parseError);
            badElement.setSyntaxError(syntaxErrors.syntaxError);
        }
        return badElement;
    }

    protected final void addBadElement(AnalysisLibVulnerability libraryVulnerability, VulnerableElement element) {
        recordBadElement(libraryVulnerability, createBadElement(libraryVulnerability, element, null));
    }

    protected final void addBadElementWithError(AnalysisLibVulnerability libraryVulnerability, VulnerableElement element, ElementErrors syntaxErrors) {
        recordBadElement(libraryVulnerability, createBadElement(libraryVulnerability, element, syntaxErrors));
    }

    /**
     * Whether the element is recorded as bad: it is not looked for.
     */
    protected final boolean isBadElement(VulnerableElement element) {
        // Matching uses the element's equals, so an equal element counts as bad even when it is a
        // different instance.
        return badElements.stream().anyMatch(bad -> element.equals(bad.getElement()));
    }

    private void recordBadElement(AnalysisLibVulnerability libraryVulnerability, BadElement element) {
        // Elements of whitelisted libraries are only logged, never recorded, so isBadElement stays
        // false for them.
        if (!libraryVulnerability.isWhitelisted()) {
            badElements.add(element);
            viaLogger.log("adding bad element: " + element);
        } else {
            viaLogger.log("not adding bad element for cleared library: " + libraryVulnerability);
        }
    }

    public boolean isNonEmptyFile(File file) {
        boolean result = false;
        try {
            // Any exception while checking, such as a SecurityException, leaves the result false.
            result = file.exists() && file.length() > 0;
        } catch (Exception ignored) {}
        return result;
    }
}
