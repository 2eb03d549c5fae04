package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;
import org.lorlerix.agent.api.model.AnalysisInputs;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.VulnerableEntity;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;
import org.lorlerix.server.stub.FileVulnerabilityServer;

import lorlerix.analysis.vulnerabilities.EuaResult;

/**
 * Plays the agent: builds the dependencies from their files, asks the analyzer of the given kind
 * to prioritize them against the vulnerabilities the server stand-in reads from its data file, and
 * prints the result and each dependency's analysis result.
 * <pre>
 * Example java|dotnet|python &lt;appPath&gt; &lt;dependency&gt;[@&lt;scope&gt;]... --server &lt;dataFile&gt;
 *         [--viaDebug] [--reflection] [--tools &lt;dir&gt;]
 * </pre>
 * --reflection runs the Java analysis as ReflectionAnalysis; --tools is a root path under which
 * the analyzer looks for its outside tools.
 */
public final class Example {
    private static final Map<String, String> ANALYZERS = Map.of(
            "java", "unnamed.JavaArchiveAnalyzer",
            "dotnet", "unnamed.DotNetDependencyAnalyzer",
            "python", "unnamed.PythonDependencyAnalyzer");

    private Example() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2 || !ANALYZERS.containsKey(args[0])) {
            System.err.println("usage: Example java|dotnet|python <appPath> <dependency>[@<scope>]... --server <dataFile>"
                    + " [--viaDebug] [--reflection] [--tools <dir>]");
            System.exit(2);
        }
        run(args, System.out);
    }

    public static EuaResult run(String[] args, PrintStream out) throws Exception {
        final List<DependencyInfo> dependencies = new ArrayList<>();
        final Map<String, String> params = new HashMap<>();
        params.put("appPath", args[1]);
        String dataFile = null;
        String tools = null;
        boolean reflection = false;
        for (int i = 2; i < args.length; i++) {
            switch (args[i]) {
                case "--server":
                    dataFile = args[++i];
                    break;
                case "--tools":
                    tools = args[++i];
                    break;
                case "--viaDebug":
                    params.put("viaDebug", "true");
                    break;
                case "--reflection":
                    reflection = true;
                    break;
                default:
                    final String[] fileAndScope = args[i].split("@", 2);
                    final DependencyInfo dependency = dependency(new File(fileAndScope[0]), fileAndScope.length > 1 ? fileAndScope[1] : null);
                    if (args[0].equals("python")) {
                        installed(dependency, new File(fileAndScope[0]).getAbsoluteFile());
                    }
                    dependencies.add(dependency);
            }
        }
        if (dataFile == null) {
            throw new IllegalArgumentException("--server <dataFile> is missing");
        }
        final AbstractEffectiveUsageAnalysis analyzer = createAnalyzer(args[0], reflection, tools);
        final EuaResult result = analyzer.prioritize(new FileVulnerabilityServer(Paths.get(dataFile)), dependencies, params);
        out.println(result);
        for (DependencyInfo dependency : dependencies) {
            print(dependency, out);
        }
        return result;
    }

    /**
     * The analyzer class of the kind, built with the run's configuration when it takes one.
     */
    private static AbstractEffectiveUsageAnalysis createAnalyzer(String kind, boolean reflection, String tools) throws ReflectiveOperationException {
        final Class<?> analyzerClass = Class.forName(ANALYZERS.get(kind));
        try {
            final AnalysisConfig config = new AnalysisConfig(kind.equals("java") ? new JavaArchiveConfig() : null);
            if (reflection) {
                config.analysisType = AnalysisType.ReflectionAnalysis;
            }
            if (tools != null) {
                config.rootPaths = Collections.singletonList(tools);
            }
            return (AbstractEffectiveUsageAnalysis) analyzerClass.getConstructor(AnalysisConfig.class).newInstance(config);
        } catch (NoSuchMethodException e) {
            return (AbstractEffectiveUsageAnalysis) analyzerClass.getConstructor().newInstance();
        }
    }

    /**
     * A dependency as the agent gives it: the sha1 of the file (or folder), its path, its name as
     * artifact id, and its one module, the file.
     */
    public static DependencyInfo dependency(File file, String scope) throws IOException {
        final DependencyInfo dependency = new DependencyInfo();
        final String path = file.getAbsolutePath();
        dependency.setGroupId("example");
        dependency.setArtifactId(FilenameUtils.getBaseName(file.getName()));
        dependency.setVersion("1");
        dependency.setType(FilenameUtils.getExtension(file.getName()));
        dependency.setScope(scope);
        dependency.setSystemPath(path);
        if (file.exists()) {
            dependency.setSha1(sha1(file));
        }
        dependency.setAnalysisInputs(new AnalysisInputs(dependency.getArtifactId(), Collections.singletonMap(file.getName(), path)));
        return dependency;
    }

    /**
     * A Python module (a package folder or a .py file) as installed: its system path is the folder
     * it is installed in (such as site-packages), its module the path inside that folder.
     */
    private static void installed(DependencyInfo dependency, File module) {
        dependency.setSystemPath(module.getParent());
        dependency.setAnalysisInputs(new AnalysisInputs(dependency.getArtifactId(), Collections.singletonMap(dependency.getArtifactId(), module.getName())));
    }

    /**
     * The sha1 of a file's bytes; of a folder, of its files' relative paths and bytes in path
     * order.
     */
    private static String sha1(File file) throws IOException {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-1");
            if (file.isDirectory()) {
                final List<Path> files;
                try (Stream<Path> walk = Files.walk(file.toPath())) {
                    files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
                }
                for (Path path : files) {
                    digest.update(file.toPath().relativize(path).toString().getBytes(StandardCharsets.UTF_8));
                    digest.update(Files.readAllBytes(path));
                }
            } else {
                digest.update(Files.readAllBytes(file.toPath()));
            }
            final StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(DependencyInfo dependency, PrintStream out) {
        out.println(dependency.getArtifactId() + " (" + dependency.getSha1() + ")");
        final VulnerabilityAnalysisResult result = dependency.getVulnerabilityAnalysisResult();
        if (result == null) {
            out.println("  no analysis result");
            return;
        }
        if (result.getVulnerableElementsStatus().isEmpty()) {
            out.println("  no vulnerability analyzed");
        }
        new TreeMap<>(result.getVulnerableElementsStatus()).forEach((cve, status) -> {
            out.println("  " + cve + ": " + status);
            for (VulnerableEntity entity : result.getVulnerableElements().getOrDefault(cve, Collections.emptySet())) {
                for (List<String> trace : entity.getTraces()) {
                    out.println("    " + entity.getName() + ": " + String.join(" -> ", trace));
                }
            }
        });
    }
}
