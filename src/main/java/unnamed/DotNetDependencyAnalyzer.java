/*
 * Finds which vulnerable elements of .NET DLL and EXE dependencies are present and reachable, and
 * records results for those that cannot be confirmed. analyzeArchive first drops dependencies with
 * no sha1 at all. When any vulnerable sha1s are known, it locates the prioritize tool, writes
 * site_packages.json and runs the type dependency exporter, then loads the type names it reads
 * back. It then resolves traces from the imports and checks every vulnerability's elements against
 * its DLLs. importsJsonPath, parserDir and fullTypeNamesPath are set only inside that branch, and
 * element lookups run only when vulnerabilities exist, which is exactly when the branch ran.
 */
package unnamed;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;
import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;

import lorlerix.analysis.utils.MessageCode;
import lorlerix.analysis.utils.ViaLogger;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.ClearedDll;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import lorlerix.via.api.vulnerability.update.GlobalAnalysisResult;

public final class DotNetDependencyAnalyzer extends AbstractDependencyAnalyzer {

    /**
     * Narrows a vulnerability's DLL paths to those whose sha1 matches an element and removes
     * cleared DLLs, as used by isOldPackage.
     */
    private final Sha1DllMatcher sha1DllMatcher;

    private DotNetMode dotNetMode;
    /**
     * Package key to absolute file path, rebuilt on each writeSitePackagesJson call.
     */
    private HashMap<String, String> sitePackages;
    /**
     * Set in analyzeArchive before the type names are read from it.
     */
    private String fullTypeNamesPath;

    public DotNetDependencyAnalyzer(AnalysisConfig config) {
        super(config);
        processor = new VulnerabilityProcessor();
        // Pass the analyzer errors to the via log.
        Consumer<String> errorLoggerConsumer = (msg -> ViaLogger.getInstance().error(msg));
        sha1DllMatcher = new Sha1DllMatcher();
        // Analyzer output goes to an "out" folder inside the log directory, and its errors are
        // routed through errorLoggerConsumer to the via log.
        dotNetAnalyzer = AnalyzerFactory.create(Language.DotNet, viaLogger.getEUALogsDirectory().toString() + File.separator + "out", errorLoggerConsumer);
        dotNetAnalyzer.initialize();
        // Starts in DEFAULT mode, which is passed to every DotNetExporter created in
        // analyzeArchive.
        this.dotNetMode = DotNetMode.DEFAULT;
    }

    @Override
    protected final String stripExtension(String dependency) {
        File dllFile = new File(dependency);
        String filename = dllFile.getName();
        return FilenameUtils.removeExtension(filename);
    }

    @Override
    protected final String getPathSeparator() {
        return ":";
    }

    @Override
    protected final String getArchiveType() {
        return "dll";
    }

    @Override
    public final boolean acceptsFile(File file) {
        String filepath = file.getName().toLowerCase();
        // The name is lowercased before matching, so ".DLL" and ".Exe" are accepted as well,
        // provided isEnabledFile also passes.
        return isEnabledFile(file) && (filepath.endsWith(FileExtensions.DLL_EXTENSION.value) || filepath.endsWith(FileExtensions.EXE_EXTENSION.value));
    }

    @Override
    protected final boolean shouldIncludeDependency(String dllPath, DependencyInfo dependencyInfo, boolean isIncludedDllPath) {
        String filepath = dllPath.toLowerCase();
        // Native libraries (.so, .dylib) and underscore-extension files are excluded, while every
        // other path is kept regardless of dependencyInfo.
        return !filepath.endsWith(FileExtensions.SO_EXTENSION.value) && !filepath.endsWith(FileExtensions.UNDERSCORE_EXTENSION.value) && !filepath.endsWith(FileExtensions.DYLIB_EXTENSION.value);
    }

    @Override
    @SneakyThrows
    public final Map<ModuleEntry, Set<String>> analyzeArchive(Collection<DependencyInfo> dependencies, AnalysisVulnerabilityElements vulnerabilities, String apiDirPath,
                                                                   File projectRootFile, DotGraphStore imports, Map<Path, String> pathTree) {
        // Drop dependencies without sha1, logging each of them
        viaLogger.log("start filter Dependencies Without Sha1 ... ");
        // The matches are collected into a list first so that removeAll does not modify the
        // collection while it is still being streamed; dependencies must be mutable.
        dependencies.removeAll(dependencies.stream()
                .filter(this::hasNoSha1)
                .peek(this::logMissingSha1)
                .collect(Collectors.toList()));
        // The tool run and the type-name load happen only when at least one vulnerable sha1 is
        // known.
        if (!vulnerabilities.getSha1ToElements().isEmpty()) {
            // extract the dotNet tool path
            String prioritizeDir = pathResolver.findDirectory(settings.rootPaths, viaLogger, Language.DotNet.toString(), "dotNet", "../dotNet", this::isDotnetPublishPath)
                    .resolve("DotnetPrioritize")
                    .toFile().getCanonicalPath();
            // parserDir is a sibling of PrioritizeTypeDependency inside DotnetPrioritize.
            typeDependencyDir = Paths.get(prioritizeDir, "PrioritizeTypeDependency");
            parserDir = Paths.get(typeDependencyDir.toString(), "../PrioritizeArParser");
            // set prioritizer root dir to the dotnet prioritize directory
            dotNetAnalyzer.prioritizer.setRootDir(prioritizeDir);
            // Frameworks are analyzed before Prioritizer.toolSettings is read on the next line.
            analyzeFrameworks(projectRootFile);
            String parserDllPath = Prioritizer.toolSettings.getPath();

            // outDir is the "out" directory beside projectRootFile, e.g. /w/src gives /w/out.
            File outDir = Paths.get(projectRootFile.getCanonicalPath(),"../out").toFile().getCanonicalFile();
            projectRootFile.mkdirs();
            this.importsJsonPath = Paths.get(outDir.getCanonicalPath(),"../out"+File.separatorChar+"imports.json").toAbsolutePath().toString();
            this.fullTypeNamesPath =  Paths.get(outDir.getCanonicalPath(),"../out"+File.separatorChar+"fullTypeNames.json").toAbsolutePath().toString();
            String sitePackagesJsonPath = writeSitePackagesJson(dependencies, outDir);
            String projectRoot = projectRootFile.getParentFile().toPath().toString();
            // Argument order for the exporter: API dir, site_packages.json, the parent of
            // projectRootFile, then the parser DLL.
            String[] args = new String[]{apiDirPath, sitePackagesJsonPath, projectRoot, parserDllPath};
            viaLogger.log("DotNet Type dependency analysis: executing in " + typeDependencyDir + " Args= " + String.join(" ", args));
            DotNetExporter exporter = new DotNetExporter(typeDependencyDir.toString(), dotNetMode, args);
            try {
                // run the type dependency exporter
                String output = exporter.export(typeDependencyDir.toFile());
                if (!Strings.isNullOrEmpty(output)) {
                    viaLogger.logToFile(output, "dotnet_dot_exporter_output.txt");
                }
            } catch (RuntimeException e) {
                // This message gets a dedicated EUA190 error. Every RuntimeException is rethrown
                // afterwards, so the analysis stops either way.
                if (StringUtils.contains(e.getMessage(), "ICSharpCode.Decompiler.Metadata.PEFileNotSupportedException: PE file does not contain any managed metadata")) {
                    viaLogger.error(MessageCode.EUA190, "", "Invalid dotnet target file: PE file does not contain any managed metadata");
                }
                throw e;
            }
            dotNetAnalyzer.typeNameMap = ResultStore.readTypeNames(this.fullTypeNamesPath);
            applyTypeResults(projectRootFile);
        }
        viaLogger.log("start get Imprecise Entries ... ");
        // getLibraryEntries() is the dots directory passed to resolveTraces, whose result becomes
        // this method's return value.
        Map<ModuleEntry, Set<String>> resolvedImports = resolveTraces(imports, getLibraryEntries(), pathTree);
        viaLogger.log("start update NotExistingElements ... ");
        // Runs whether or not the tool branch ran, so dependencies with no DLL files still get
        // their failure status.
        updateNotExistingElements(vulnerabilities, dependencies);
        return resolvedImports;
    }

    private void logMissingSha1(DependencyInfo dependency) {
        viaLogger.error(MessageCode.EUA010, dependency.getArtifactId(), " missing both sha1 and additionalSha1");
    }

    private boolean hasNoSha1(DependencyInfo dependency) {
        return dependency.getSha1() == null && dependency.getAdditionalSha1() == null;
    }

    private void updateNotExistingElements(AnalysisVulnerabilityElements vulnerabilities, Collection<DependencyInfo> dependencies) {
        Map<AnalysisLibVulnerability, Set<String>> dllMap = new HashMap<>();
        Map<String, Set<String>> hashToDllMap = mapSha1ToDllNames(dependencies);
        // Vulnerabilities are flattened and collected into a set, so one listed under several sha1
        // keys is processed once.
        vulnerabilities.getSha1ToElements().values().stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toSet())
                .forEach(vulnerability -> {
                    String sha1 = vulnerability.getSha1();
                    Set<String> dllPaths = hashToDllMap.get(sha1);
                    if (dllPaths != null && !dllPaths.isEmpty()) {
                        dllMap.putIfAbsent(vulnerability, dllPaths);
                    } else {
                        viaLogger.error("No matching dependency for vulnerability with sha1: " + sha1);
                        // A null path set marks an unmatched vulnerability; processVulnerability
                        // then records FAILURE, and isOldPackage returns false, so every
                        // non-cleared element is added as a bad element.
                        dllMap.putIfAbsent(vulnerability, null);
                    }
                });
        dllMap.forEach(this::processVulnerability);
    }

    private void processVulnerability(AnalysisLibVulnerability vulnerability, Set<String> dllPaths) {
        // Failure is recorded when any path neither exists nor has the underscore extension, and
        // the elements are still checked after that.
        if (dllPaths == null || dllPaths.isEmpty() || !dllPaths.stream().allMatch(this::isExistingDll)) {
            viaLogger.error("vulnerable library " + vulnerability.getSha1() + " with " + vulnerability.getVulnerability() + " contains invalid dllPaths: " + dllPaths);
            viaLogger.log("updating status: failure for " + vulnerability);
            ResultStore.updateStatus(vulnerability.getSha1(), VulnerabilityAnalysisResult.Status.FAILURE, vulnerability.getVulnerability(), globalResult);
        }
        // The synthetic ClearedDlls element is not looked up, but its cleared DLLs are still
        // collected on the next line, since collectClearedDlls walks all elements.
        Set<VulnerableElement> elements = vulnerability.getElements().stream().filter(ve -> !ve.getElement().equals("ClearedDlls.ClearedDlls:ClearedDlls")).collect(Collectors.toSet());
        Set<ClearedDll> clearedDlls = collectClearedDlls(vulnerability);
        if (!vulnerability.isWhitelisted()) {
            for (VulnerableElement element : elements) {
                // An element counts as old when every candidate DLL is cleared or the element is
                // found in one of them; otherwise it is reported and added as bad.
                boolean isOldVulnerability = isOldPackage(dllPaths,element,clearedDlls);
                if (!isOldVulnerability) {
                    if (!vulnerability.isWhitelisted()) {
                        viaLogger.log("updating status: no elements in database for " + vulnerability);
                        resultUpdater.setNoElementsInDatabase(globalResult, vulnerability);
                    }
                    addBadElement(vulnerability, element);
                }
            }
        }
    }

    private boolean isExistingDll(String dllPath) {
        // Underscore-extension paths count as existing without a filesystem check.
        return dllPath.toLowerCase().endsWith(FileExtensions.UNDERSCORE_EXTENSION.value) || new File(dllPath).exists();
    }

    private static Set<ClearedDll> collectClearedDlls(AnalysisLibVulnerability vulnerability) {
        Set<ClearedDll> clearedDlls = new HashSet<>();
        for (VulnerableElement ve : vulnerability.getElements()) {
            clearedDlls.addAll(ve.getClearedDlls());
        }
        return clearedDlls;
    }

    private static Map<String, Set<String>> mapSha1ToDllNames(Collection<DependencyInfo> dependencies) {
        Map<String, Set<String>> sha1ToDllMap = new HashMap<>();
        for (DependencyInfo dependency : dependencies) {
            // Every module path of the dependency is registered under both its sha1 and its
            // additionalSha1. merge with union accumulates paths from different dependencies that
            // share a hash.
            Set<String> dllPaths = new HashSet<>(GraphUtils.modulePaths(dependency).values());
            if (dependency.getSha1() != null) {
                sha1ToDllMap.merge(dependency.getSha1(), dllPaths, Sets::union);
            }
            if (dependency.getAdditionalSha1() != null) {
                sha1ToDllMap.merge(dependency.getAdditionalSha1(), dllPaths, Sets::union);
            }
        }
        return sha1ToDllMap;
    }

    private boolean isOldPackage(Set<String> dllPaths, VulnerableElement element, Set<ClearedDll> clearedDlls) {
        if (dllPaths == null) {
            return false;
        }
        // element has the form [.]Type[:Member]
        String fullElement = element.getElement();
        // Example: ".Ns.Foo:Bar" gives type "Ns.Foo" and member "Bar"; "Ns.Foo" gives member null;
        // any parts after a second colon are ignored.
        String elementName = fullElement.startsWith(".") ? fullElement.substring(1) : fullElement;
        String[] elementParts = elementName.split(":");
        String elementType = elementParts.length > 0 ? elementParts[0] : elementName;
        String elementMember = elementParts.length > 1 ? elementParts[1] : null;
        // Prefers the DLLs whose sha1 matches the element and falls back to all of the
        // vulnerability's paths when none match.
        Set<String> possibleDllPaths = sha1DllMatcher.matchBySha1(dllPaths, element.getSha1());
        if (!possibleDllPaths.isEmpty()) {
            ViaLogger.getInstance().log("Found matching dll paths by sha1 : " + possibleDllPaths);
        } else {
            possibleDllPaths = dllPaths;
        }
        viaLogger.log("possiblyOptimizedDllSubset: "+possibleDllPaths);
        Set<String> nonClearedDllPaths = sha1DllMatcher.removeCleared(possibleDllPaths, clearedDlls);
        viaLogger.log("nonClearedDlls: "+nonClearedDllPaths);
        // If every candidate is cleared, the element is treated as old and is never reported.
        if (nonClearedDllPaths.isEmpty()) {
            return true;
        }
        return findElementInDlls(elementType, elementMember, nonClearedDllPaths);
    }

    /**
     * Returns true on the first DLL whose parsed type tree contains the element. Parse exceptions
     * are only collected and logged when no DLL matches.
     */
    private boolean findElementInDlls(String elementType, String elementMember, Set<String> dllPaths) {
        Set<Throwable> errors = new HashSet<>();
        for (String dllPath : dllPaths) {
            try {
                ElementQuery elementQuery = new ElementQuery(dllPath, elementType);
                ARType arType = dotNetAnalyzer.analyzeTypes(elementQuery, importsJsonPath, parserDir.toFile()).getARFile();
                if (containsElement(arType, elementType, elementMember)) {
                    return true;
                }
            } catch (Exception e) {
                errors.add(e);
            }
        }
        viaLogger.log(String.format("Couldn't find %s:%s in DLLs: %s.\nExceptions: %s", elementType, elementMember, dllPaths, errors));
        return false;
    }

    private boolean containsElement(ARType topLevelType, String elementType, String elementMember) {
        boolean isInImportedTypes = false;

        // Only class and method declarations of this level are candidates, matched by their exact
        // full name.
        Set<ARType> subtypes = topLevelType.getDeclarations().stream()
                .filter(member -> member instanceof ARClass || member instanceof ARMethod)
                .collect(Collectors.toSet());

        // look up the type among the class and method declarations
        ARType importedType = StringUtils.isNotBlank(elementType)
                ? subtypes.stream()
                .filter(type -> type.getName().equals(elementType))
                .findFirst().orElse(null)
                : null;
        boolean classExists = importedType != null;
        if (classExists) {
            if (elementMember != null) {
                // This takes the last dotted segment, or the whole name when there is no dot; for
                // "Ns.Foo" it is "Foo", so member "Foo" counts as present without a method lookup.
                String currentName = elementType.substring(elementType.lastIndexOf(".") + 1);
                boolean hasNamespace = StringUtils.isNotBlank(elementMember) && currentName.equals(elementMember);
                if (!hasNamespace) {
                    boolean isMethod = false;
                    if (!StringUtils.isBlank(elementMember)) {
                        Set<String> methods = importedType.getDeclarations().stream()
                                .filter(member -> member instanceof ARMethod)
                                .map(ARType::getName)
                                .collect(Collectors.toSet());
                        // A member matches a declared method or a property accessor, e.g. "Count"
                        // matches "Count", "get_Count" or "set_Count"; a blank member never
                        // matches.
                        isMethod = methods.contains(elementMember)
                                || methods.contains("get_" + elementMember)
                                || methods.contains("set_" + elementMember);
                    }
                    isInImportedTypes = isMethod;
                } else {
                    isInImportedTypes = true;
                }
            } else {
                isInImportedTypes = true;
            }
        }

        // dive into subtypes, otherwise
        if (isInImportedTypes) {
            return true;
        } else {
            // If this level has no match, the search goes depth-first through the direct subtypes.
            for (ARType subtype : topLevelType.getDirectSubtypes()) {
                if (containsElement(subtype, elementType, elementMember)) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public final Map<ModuleEntry, Set<String>> resolveTraces(DotGraphStore entryPoints, String dotsDir,
                                                              Map<Path, String> pathTree) {
        return new TraceResolver().resolve(dotsDir, entryPoints, pathTree);
    }

    @Override
    protected final Pair<GlobalAnalysisResult, Boolean> buildCallGraph(AnalysisLibVulnerability vulnerability,
                                                                             int actualNumberOfTraces, float traceNumber,
                                                                             String entryClass) {
        // The analyzer is prepared before each call graph build.
        prepareAnalyzer();
        return processor.analyze(vulnerability, actualNumberOfTraces, traceNumber, entryClass);
    }

    @SneakyThrows
    private String writeSitePackagesJson(Collection<DependencyInfo> dependencies, File outDir) {
        String path = Paths.get(outDir.getCanonicalPath(), "site_packages.json").toString();
        sitePackages = new HashMap<>();
        // Only paths that exist are written, and when two packages map to the same key, the later
        // one overwrites the earlier.
        dependencies.forEach(dependency -> GraphUtils.modulePaths(dependency).forEach((packageName, filename) -> {

            File f = new File(filename);
            if(f.exists()) {
                sitePackages.put(toPackageKey(packageName), f.getAbsolutePath());
            }
        }));
        try (FileWriter fw = new FileWriter(path)) {
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            gson.toJson(sitePackages, fw);
        }
        return path;
    }

    /**
     * Builds a package key by replacing special characters with dots and removing the extension
     */
    private static String toPackageKey(String fileName) {
        // Example: "My_Lib+x.dll" becomes "My.Lib.x.dll" and then "My.Lib.x"; note that "Foo.Bar"
        // would lose ".Bar" as well.
        return FilenameUtils.removeExtension(fileName.replaceAll("[^a-zA-Z0-9.-]", "."));
    }
    private boolean isDotnetPublishPath(String path) {
        // Used as the directory predicate when locating the prioritize tool in analyzeArchive.
        return path.contains("DotnetPrioritize") && path.contains("publish");
    }

    @Override
    protected final Set<String> flattenValues(Map<ModuleEntry, Set<String>> requirements) {
        return  requirements.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
    }

    /**
     * Each entry takes the first pathTree path ending with its suffix and, when the suffix is a key
     * of entryToDllsMap, the mapped DLLs.
     */
    @Override
    protected final Set<String> resolveDllPaths(Map<ModuleEntry, Set<String>> dependencies, Map<Path, String> pathTree, Map<String,
            Set<String>> entryToDllsMap) {

        Set<ModuleEntry> requiredDependencies = dependencies.keySet();
        Set<String> mappedDllKeys = entryToDllsMap.keySet();

        for(ModuleEntry dependency : requiredDependencies){
            String moduleName = dependency.suffix;

            for(Map.Entry<Path, String> entry : pathTree.entrySet()){
                // Only the first path in pathTree iteration order whose string form ends with the
                // suffix is used.
                if( entry.getKey().toString().endsWith(moduleName))
                {
                    putDllPath(entryToDllsMap, dependency, entry.getValue());
                    break;
                }
            }

            if( mappedDllKeys.contains(moduleName)) {
                entryToDllsMap.get(moduleName).forEach(p->putDllPath(entryToDllsMap, dependency, p));
            }
        }
        // The result is the union of all files now attached to the required entries, with nulls
        // removed.
        return requiredDependencies.stream()
                .map(ModuleEntry::getFiles)
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    @Override
    protected final Map<String, Set<String>> mapNamesToSha1s(Collection<DependencyInfo> dependencies) {
        HashMap<String, Set<String>> packageSha1s = new HashMap<>();
        dependencies.forEach(dependencyInfo -> GraphUtils.modulePaths(dependencyInfo).forEach((packageName, filename) -> {
            String key = toPackageKey(packageName);
            packageSha1s.putIfAbsent(key, new HashSet<>());
            Set<String> sha1s = packageSha1s.get(key);
            // Uses sha1, or additionalSha1 when sha1 is null; a dependency with neither
            // contributes a null entry.
            sha1s.add(dependencyInfo.getSha1() != null ? dependencyInfo.getSha1() : dependencyInfo.getAdditionalSha1());
        }));
        return packageSha1s;
    }

    @Override
    protected final boolean filterDependency(AnalysisVulnerabilityElements vulnerabilities, String dllPath, DependencyInfo dependencyInfo, boolean isIncludedDllPath) {
        final boolean defaultValue = super.filterDependency(vulnerabilities, dllPath, dependencyInfo, isIncludedDllPath);
        Collection<String> modulePaths = GraphUtils.modulePaths(dependencyInfo).values();
        // When every module path has the underscore extension, isIncludedDllPath decides the
        // result; a dependency with no paths keeps the base class result.
        boolean isIgnoredDll = !modulePaths.isEmpty() &&
                modulePaths.stream().allMatch(v -> v.endsWith(FileExtensions.UNDERSCORE_EXTENSION.value));

        return isIgnoredDll ? isIncludedDllPath : defaultValue;
    }

    @Override
    protected final NameFilter<String> createTypeNameFilter() {
        NameFilter<String> filter = super.createTypeNameFilter();
        filter.postProcessor = list -> {
            List<TypeEntry<String>> out = new LinkedList<>();
            for (String name : list) {
                // Names containing "c__DisplayClass" or ending in "d__" plus digits are keyed by
                // their enclosing name, e.g. "Ns.A.<M>d__3" is keyed "Ns.A", and the original name
                // stays as the value.
                out.add(new TypeEntry<>(name.contains("c__DisplayClass") || name.matches(".*d__[0-9]+$")
                        ? name.substring(0, name.lastIndexOf(".")) : name, name));
            }
            // Removing duplicates right after rekeying collapses runs such as "Ns.A" followed by
            // "Ns.A.<>c__DisplayClass0_0" into the first entry.
            return removeConsecutiveDuplicates(out);
        };
        return filter;
    }

    @Override
    protected final String getTypeName(TypeEntry<String> typeEntry) {
        // Normalizes the original name stored as the value, not the shortened key.
        return normalizeTypeName(typeEntry.getValue());
    }

    /**
     * Only adjacent entries with equal keys collapse, keeping the first of each run; keys A, A, B,
     * A become A, B, A.
     */
    private static <T> List<TypeEntry<T>> removeConsecutiveDuplicates(List<TypeEntry<T>> input) {
        List<TypeEntry<T>> out = new LinkedList<>();
        TypeEntry<T> prev = null;
        for (TypeEntry<T> element : input) {
            if (prev == null || !prev.key.equals(element.key)) {
                out.add(element);
            }
            prev = element;
        }
        return out;
    }
}
