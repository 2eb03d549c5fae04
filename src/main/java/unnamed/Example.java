package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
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

    private Example() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2 || !List.of("java", "dotnet", "python").contains(args[0])) {
            System.err.println("usage: Example java|dotnet|python <appPath> <dependency>[@<scope>]... --server <dataFile>"
                    + " [--viaDebug] [--reflection] [--tools <dir>]");
            System.exit(2);
        }
        final AnalysisConfig config = new AnalysisConfig(args[0].equals("java") ? new JavaArchiveConfig() : null);
        final List<DependencyInfo> dependencies = new ArrayList<>();
        final Map<String, String> params = new HashMap<>();
        params.put("appPath", args[1]);
        Path dataFile = null;
        for (int i = 2; i < args.length; i++) {
            switch (args[i]) {
                case "--server":
                    dataFile = Paths.get(args[++i]);
                    break;
                case "--tools":
                    config.rootPaths = Collections.singletonList(args[++i]);
                    break;
                case "--viaDebug":
                    params.put("viaDebug", "true");
                    break;
                case "--reflection":
                    config.analysisType = AnalysisType.ReflectionAnalysis;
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
        final AbstractEffectiveUsageAnalysis analyzer = args[0].equals("java") ? new JavaArchiveAnalyzer(config)
                : args[0].equals("dotnet") ? new DotNetDependencyAnalyzer(config)
                : new PythonDependencyAnalyzer();
        System.out.println(analyzer.prioritize(new FileVulnerabilityServer(dataFile), dependencies, params));
        dependencies.forEach(Example::print);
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
        dependency.setSha1(sha1(file));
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
     * order; of a file that does not exist, of its path.
     */
    private static String sha1(File file) throws IOException {
        final MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        if (!file.exists()) {
            // As the agent would hand it over: the analysis reports it.
            return HexFormat.of().formatHex(digest.digest(file.getAbsolutePath().getBytes(StandardCharsets.UTF_8)));
        }
        final List<Path> files;
        try (Stream<Path> walk = Files.walk(file.toPath())) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        for (Path path : files) {
            if (file.isDirectory()) {
                digest.update(file.toPath().relativize(path).toString().getBytes(StandardCharsets.UTF_8));
            }
            digest.update(Files.readAllBytes(path));
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    private static void print(DependencyInfo dependency) {
        System.out.println(dependency.getArtifactId() + " (" + dependency.getSha1() + ")");
        final VulnerabilityAnalysisResult result = dependency.getVulnerabilityAnalysisResult();
        if (result == null || result.getVulnerableElementsStatus().isEmpty()) {
            System.out.println("  no vulnerability analyzed");
            return;
        }
        new TreeMap<>(result.getVulnerableElementsStatus()).forEach((cve, status) -> {
            System.out.println("  " + cve + ": " + status);
            for (VulnerableEntity entity : result.getVulnerableElements().getOrDefault(cve, Collections.emptySet())) {
                for (List<String> trace : entity.getTraces()) {
                    System.out.println("    " + entity.getName() + ": " + String.join(" -> ", trace));
                }
            }
        });
    }
}
