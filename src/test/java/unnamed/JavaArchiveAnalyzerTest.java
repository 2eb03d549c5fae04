/*
 * Runs JavaArchiveAnalyzer.prioritize end to end. Each test compiles small jars and writes a JSON
 * vulnerability file served by FileVulnerabilityServer. It then analyzes an app path and reads the
 * statuses and traces written back into the DependencyInfo objects. setUp rebuilds the three
 * libraries for every test and clears the shared logger. The helpers below encode the data-file
 * format and flatten traces for comparison.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.VulnerableEntity;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;
import org.lorlerix.server.stub.FileVulnerabilityServer;

import lorlerix.analysis.utils.ViaLogger;
import lorlerix.analysis.vulnerabilities.EuaResult;

/**
 * The Java analysis through prioritize, on jars made here: an application of two classes reaching
 * liba's vulnerable method through libw (from a jar or a war), or through reflection, and calling
 * libb, which concatenates strings, but not its vulnerable method.
 */
class JavaArchiveAnalyzerTest {
    /**
     * Call chain: main calls first, first calls Helper.second, and second calls libw.Wrap.call.
     * main also calls libb.Other.safe, but nothing calls risky.
     */
    private static final String MAIN = "package app; public class Main {"
            + " public static void main(String[] args) { first(); libb.Other.safe(); }"
            + " static void first() { Helper.second(); } }";
    private static final String HELPER = "package app; class Helper { static void second() { libw.Wrap.call(); } }";
    /**
     * The expected trace runs from the app method that leaves the application, through the
     * wrapper, to the vulnerable method.
     */
    private static final List<String> TRACE = List.of("app.Helper.second()V", "libw.Wrap.call()V", "liba.Vuln.bad()V");

    @TempDir
    Path dir;
    private File liba;
    private File libb;
    private File libw;

    @BeforeEach
    void setUp() throws IOException {
        // The logger is a single shared instance, so messages from an earlier test would otherwise
        // remain.
        ViaLogger.getInstance().getMessages().clear();
        // Vuln serves the direct call chain; Api and Impl serve the reflection test.
        liba = TestJars.jar(dir.resolve("liba.jar").toFile(), null,
                "package liba; public class Vuln { public static void bad() { } }",
                "package liba; public interface Api { }",
                "package liba; public class Impl implements Api { public void bad() { } }");
        libb = TestJars.jar(dir.resolve("libb.jar").toFile(), null,
                "package libb; public class Other { public static void safe() { System.out.println(\"n\" + System.nanoTime()); }"
                        + " public static void risky() { } }");
        // libw is compiled against liba so that Wrap.call can call Vuln.bad.
        libw = TestJars.jar(dir.resolve("libw.jar").toFile(), liba.getPath(), "package libw; public class Wrap { public static void call() { liba.Vuln.bad(); } }");
    }

    @Test
    void jarApplicationGetsTheTraceOfTheVulnerableMethodItReaches() throws IOException {
        // The app is compiled against libw and libb only; liba is reached through libw.
        File app = TestJars.jar(dir.resolve("app.jar").toFile(), libw + File.pathSeparator + libb, MAIN, HELPER);
        File libc = TestJars.jar(dir.resolve("libc.jar").toFile(), null, "package libc; public class C { public static void c() { } }");
        // libc's dependency is built with "test" as its second argument, which excludes it from
        // analysis.
        List<DependencyInfo> dependencies = List.of(Example.dependency(liba, null), Example.dependency(libb, null),
                Example.dependency(libc, "test"), Example.dependency(libw, null));

        // liba's element has a full signature, while libb's element "libb.Other.risky" has none.
        prioritize(app, new AnalysisConfig(new JavaArchiveConfig()), dependencies,
                vulnerability(liba, "CVE-A", "liba.Vuln.bad()V"), vulnerability(libb, "CVE-B", "libb.Other.risky"),
                vulnerability(libc, "CVE-C", "libc.C.c"));

        assertEquals(List.of(TRACE), traces(dependencies.get(0), "CVE-A"));
        VulnerabilityAnalysisResult resultB = dependencies.get(1).getVulnerabilityAnalysisResult();
        // SUCCESS with an empty set means libb was analyzed but risky was never reached. That
        // differs from the missing status for libc.
        assertEquals(VulnerabilityAnalysisResult.Status.SUCCESS, resultB.getVulnerableElementsStatus().get("CVE-B"));
        assertTrue(resultB.getVulnerableElements().get("CVE-B").isEmpty());
        // The test-scope dependency is left out: no status for its CVE.
        assertNull(dependencies.get(2).getVulnerabilityAnalysisResult().getVulnerableElementsStatus().get("CVE-C"));
    }

    @Test
    void crossLanguageLibraryGetsTheServersStatusWhateverTheCaseOfItsSha1() throws IOException {
        File app = TestJars.jar(dir.resolve("app.jar").toFile(), libw + File.pathSeparator + libb, MAIN, HELPER);
        List<DependencyInfo> dependencies = List.of(Example.dependency(liba, null), Example.dependency(libb, null), Example.dependency(libw, null));
        // The entry is keyed by the dependency's sha1, while the inner record carries it
        // upper-cased. The status still lands on libb.
        String sha1 = dependencies.get(1).getSha1();

        prioritize(app, new AnalysisConfig(new JavaArchiveConfig()), dependencies, vulnerability(liba, "CVE-A", "liba.Vuln.bad()V"),
                "\"" + sha1 + "\": [{\"sha1\": \"" + sha1.toUpperCase() + "\", \"vulnerability\": \"CVE-X\", \"crossLanguage\": true, \"elements\": []}]");

        assertEquals(List.of(TRACE), traces(dependencies.get(0), "CVE-A"));
        VulnerabilityAnalysisResult result = dependencies.get(1).getVulnerabilityAnalysisResult();
        // crossLanguage true yields the CROSS_LANGUAGE status with an empty element set, and
        // liba's trace is unaffected.
        assertEquals(Map.of("CVE-X", VulnerabilityAnalysisResult.Status.CROSS_LANGUAGE), result.getVulnerableElementsStatus());
        assertEquals(Map.of("CVE-X", Set.of()), result.getVulnerableElements());
    }

    @Test
    void warApplicationGetsTheSameTrace() throws IOException {
        // Compiled loose, then packed in war layout: classes under WEB-INF/classes, libraries
        // under WEB-INF/lib.
        File classes = TestJars.compile(dir.resolve("classes").toFile(), libw + File.pathSeparator + libb, MAIN, HELPER);
        File war = dir.resolve("app.war").toFile();
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(war.toPath()))) {
            add(out, "WEB-INF/classes/app/Main.class", classes.toPath().resolve("app/Main.class"));
            add(out, "WEB-INF/classes/app/Helper.class", classes.toPath().resolve("app/Helper.class"));
            for (File library : List.of(liba, libb, libw)) {
                add(out, "WEB-INF/lib/" + library.getName(), library.toPath());
            }
        }
        List<DependencyInfo> dependencies = List.of(Example.dependency(liba, null), Example.dependency(libb, null), Example.dependency(libw, null));

        // The element is given without a descriptor, yet the trace matches the jar case.
        prioritize(war, new AnalysisConfig(new JavaArchiveConfig()), dependencies, vulnerability(liba, "CVE-A", "liba.Vuln.bad"));

        assertEquals(List.of(TRACE), traces(dependencies.get(0), "CVE-A"));
    }

    @Test
    void reflectionAnalysisTracesTheClassReachedThroughReflection() throws IOException {
        // The class to instantiate comes from args[0] at run time, so liba.Impl is reached only
        // through reflection and the cast to Api.
        File app = TestJars.jar(dir.resolve("app.jar").toFile(), liba.getPath(), "package app; public class Main {"
                + " public static void main(String[] args) throws Exception {"
                + " liba.Api api = (liba.Api) Class.forName(args[0]).getDeclaredConstructor().newInstance();"
                + " System.exit(api == null ? 1 : 0); } }");
        AnalysisConfig config = new AnalysisConfig(new JavaArchiveConfig());
        config.analysisType = AnalysisType.ReflectionAnalysis;
        List<DependencyInfo> dependencies = List.of(Example.dependency(liba, null));

        prioritize(app, config, dependencies, vulnerability(liba, "CVE-R", "liba.Impl.bad()V"));

        // A reflection trace lists class names: the app class, the interface it casts to, and the
        // implementing class.
        assertEquals(List.of(List.of("app.Main", "liba.Api", "liba.Impl")), traces(dependencies.get(0), "CVE-R"));
    }

    @Test
    void mistakesAreReportedWithoutCrashing() throws Exception {
        List<DependencyInfo> dependencies = List.of(Example.dependency(liba, null));
        Path data = dir.resolve("data.json");
        Files.writeString(data, "{" + vulnerability(liba, "CVE-A", "liba.Vuln.bad()V") + "}");

        // An app path naming a file that does not exist must yield an issue coded EUA190 rather
        // than an exception.
        EuaResult missingApp = new JavaArchiveAnalyzer(new AnalysisConfig(new JavaArchiveConfig()))
                .prioritize(new FileVulnerabilityServer(data), dependencies, Map.of("appPath", dir.resolve("none.jar").toString()));
        assertTrue(hasIssue(missingApp, "[EUA190]"));

        ViaLogger.getInstance().getMessages().clear();
        // A jar holding only a text file, so it has no classes to analyze.
        File noClasses = dir.resolve("empty.jar").toFile();
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(noClasses.toPath()))) {
            add(out, "README.txt", data);
        }
        // runAnalysis returns the message texts directly, so the check looks for the exact
        // wording.
        Collection<String> texts = new JavaArchiveAnalyzer(new AnalysisConfig(new JavaArchiveConfig()))
                .runAnalysis(new FileVulnerabilityServer(data), dependencies, Map.of("appPath", noClasses.getPath()));
        assertTrue(texts.contains("No application classes to analyze. Please verify that the appPath artifact is not empty."), texts.toString());

        ViaLogger.getInstance().getMessages().clear();
        // The data file is missing; liba stands in as an existing app path so that only the server
        // fails.
        EuaResult serverDown = new JavaArchiveAnalyzer(new AnalysisConfig(new JavaArchiveConfig()))
                .prioritize(new FileVulnerabilityServer(dir.resolve("missing.json")), dependencies, Map.of("appPath", liba.getPath()));
        assertTrue(hasIssue(serverDown, "[EUA020]"));
    }

    /**
     * Writes every given entry into one JSON object, replacing data.json on each call. Results are
     * read afterwards from the dependencies, not from the returned object.
     */
    private void prioritize(File app, AnalysisConfig config, List<DependencyInfo> dependencies, String... vulnerabilities) throws IOException {
        Path data = dir.resolve("data.json");
        Files.writeString(data, "{" + String.join(",", vulnerabilities) + "}");
        EuaResult result = new JavaArchiveAnalyzer(config)
                .prioritize(new FileVulnerabilityServer(data), dependencies, Map.of("appPath", app.getPath()));
        assertNotNull(result);
    }

    /**
     * The data file entry of one vulnerability with one element.
     */
    private static String vulnerability(File library, String cve, String element) throws IOException {
        // Computes the sha1 the same way the tests build their dependencies, so the key matches.
        // The id is always 1 and the library id 2.
        String sha1 = Example.dependency(library, null).getSha1();
        return "\"" + sha1 + "\": [{\"sha1\": \"" + sha1 + "\", \"artifactId\": \"" + library.getName() + "\", \"vulnerability\": \""
                + cve + "\", \"elements\": [{\"element\": \"" + element + "\", \"id\": 1, \"libraryId\": 2}]}]";
    }

    /**
     * Checks the SUCCESS status before flattening every entity's traces into one list.
     */
    private static List<List<String>> traces(DependencyInfo dependency, String cve) {
        Set<VulnerableEntity> entities = dependency.getVulnerabilityAnalysisResult().getVulnerableElements().get(cve);
        assertEquals(VulnerabilityAnalysisResult.Status.SUCCESS, dependency.getVulnerabilityAnalysisResult().getVulnerableElementsStatus().get(cve));
        return entities.stream().flatMap(entity -> entity.getTraces().stream()).collect(Collectors.toCollection(ArrayList::new));
    }

    private static boolean hasIssue(EuaResult result, String code) {
        // Issue keys begin with the bracketed code, so a prefix match is enough.
        return result.getIssues().keySet().stream().anyMatch(key -> key.startsWith(code));
    }

    private static void add(ZipOutputStream out, String name, Path file) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        // The cast selects the Files.copy overload that writes into a stream. closeEntry ends the
        // entry before the next putNextEntry.
        Files.copy(file, (OutputStream) out);
        out.closeEntry();
    }
}
