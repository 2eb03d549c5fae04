/*
 * Analyzes a prebuilt .NET application and its DLLs through DotNetDependencyAnalyzer.prioritize,
 * feeding in vulnerability elements in the JSON shape a server returns. It then checks the status
 * of each CVE, the type-dependency traces from application types to vulnerable ones, the issues in
 * the result and the bad-elements file written after a run. Helpers build DependencyInfo records
 * with SHA-1 digests and module maps, and element maps that prioritize groups by sha1 and
 * serializes with Gson. A last test checks the type-name filter that folds compiler-generated
 * types into their owners.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.agent.api.model.AnalysisInputs;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult.Status;

import lorlerix.analysis.utils.MessageCode;
import lorlerix.analysis.utils.ViaLogger;
import lorlerix.analysis.vulnerabilities.EuaResult;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;

/**
 * A .NET application analyzed through prioritize, with the stand-in .NET tools of stubs/dotNet.
 * The binaries of src/test/resources/dotnet are described beside them: App.Program uses
 * App.Program.Main.d__0 (which uses App.Service) and LibB.Parser; App.Service uses LibA.Util, which
 * uses LibA.Vuln (members Run, get_Value, set_Mode) and LibC.Codec (member Decode); LibB.dll
 * declares LibB.Parser and LibB.Writer (member Write).
 */
class DotNetDependencyAnalyzerTest {

    /** The root path the .NET tools are looked for under; the tests run in target/. */
    private static final Path TOOLS = Paths.get("..", "stubs").toAbsolutePath().normalize();

    @TempDir
    File root;
    private File app;
    private File libA;
    private File libB;
    private AnalysisConfig config;

    @BeforeEach
    void setUp() throws Exception {
        // The DLL folder is found from App.dll on the test classpath, and the other DLLs must sit
        // beside it.
        File binaries = new File(getClass().getResource("/dotnet/App.dll").toURI()).getParentFile();
        app = new File(binaries, "App.dll");
        libA = new File(binaries, "LibA.dll");
        libB = new File(binaries, "LibB.dll");
        // Output and work folders sit under each test's own temp folder, and the tools are looked
        // for under TOOLS.
        config = new AnalysisConfig(null);
        config.outputDir = new File(root, "output").getPath();
        config.workDir = new File(root, "work").getPath();
        config.rootPaths = Collections.singletonList(TOOLS.toString());
        // The logger is a single shared instance, so its messages and the bad-elements file are
        // cleared before each test.
        ViaLogger.getInstance().getMessages().clear();
        Files.deleteIfExists(badElementsFile());
    }

    /**
     * The artifact id is the DLL name without .dll, plus -unhashed when sha1 is null; LibB.dll
     * without a sha1 gives LibB-unhashed, the id the EUA010 issue reports.
     */
    private static DependencyInfo dependency(File systemPath, String sha1, Map<String, String> modulesToPaths) {
        DependencyInfo dependency = new DependencyInfo();
        dependency.setGroupId("test");
        dependency.setArtifactId(systemPath.getName().replace(".dll", "") + (sha1 == null ? "-unhashed" : ""));
        dependency.setVersion("1");
        dependency.setType("dll");
        dependency.setSha1(sha1);
        dependency.setSystemPath(systemPath.getAbsolutePath());
        dependency.setAnalysisInputs(new AnalysisInputs(dependency.getArtifactId(), modulesToPaths));
        return dependency;
    }

    private static DependencyInfo dependency(File dll) throws Exception {
        // By default the module map has the DLL's own file name pointing at its absolute path.
        return dependency(dll, sha1(dll), Collections.singletonMap(dll.getName(), dll.getAbsolutePath()));
    }

    private static String sha1(File file) throws Exception {
        // HexFormat.of() writes the SHA-1 digest of the whole file as lowercase hex.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(file.toPath())));
    }

    /**
     * A vulnerability of the library, as the server gives it: {"element": ..., more fields} per
     * element.
     */
    private static Map<String, Object> cve(String sha1, String cve, Map<?, ?>... elements) {
        Map<String, Object> vulnerability = new LinkedHashMap<>();
        vulnerability.put("sha1", sha1);
        vulnerability.put("artifactId", "lib");
        vulnerability.put("vulnerability", cve);
        vulnerability.put("elements", Arrays.asList(elements));
        return vulnerability;
    }

    /**
     * Every element gets id 1 and libraryId 2. The extra arguments are read as name and value
     * pairs, so an odd count makes more[i + 1] throw, and a later pair replaces an earlier key.
     */
    private static Map<String, Object> element(String element, Object... more) {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("element", element);
        fields.put("id", 1);
        fields.put("libraryId", 2);
        for (int i = 0; i < more.length; i += 2) {
            fields.put((String) more[i], more[i + 1]);
        }
        return fields;
    }

    /**
     * Runs the analysis as the agent does; the server replies the given vulnerabilities under
     * their sha1s.
     */
    @SafeVarargs
    private EuaResult prioritize(List<DependencyInfo> dependencies, boolean debug, Map<String, Object>... vulnerabilities) {
        // Vulnerabilities that share a sha1 are collected in one list, so LibA's CVE-A and CVE-D
        // arrive together.
        Map<String, List<Map<String, Object>>> sha1ToElements = new HashMap<>();
        for (Map<String, Object> vulnerability : vulnerabilities) {
            sha1ToElements.computeIfAbsent((String) vulnerability.get("sha1"), sha1 -> new ArrayList<>()).add(vulnerability);
        }
        Gson gson = new Gson();
        // The reply is serialized once and parsed again inside the lambda on every call, which
        // ignores the dependencies it is given.
        String reply = gson.toJson(Collections.singletonMap("sha1ToElements", sha1ToElements));
        Map<String, String> params = new HashMap<>();
        params.put("appPath", app.getAbsolutePath());
        // The debug flag goes in as the string "true" or "false".
        params.put("viaDebug", String.valueOf(debug));
        return new DotNetDependencyAnalyzer(config).prioritize(deps -> gson.fromJson(reply, AnalysisVulnerabilityElements.class),
                dependencies, params);
    }

    private static Status status(DependencyInfo dependency, String cve) {
        // Gives null when the result has no status for that CVE.
        return dependency.getVulnerabilityAnalysisResult().getVulnerableElementsStatus().get(cve);
    }

    private static List<List<String>> traces(DependencyInfo dependency, String cve) {
        VulnerabilityAnalysisResult result = dependency.getVulnerabilityAnalysisResult();
        // A CVE with no vulnerable entities gives an empty list, and the traces of all its
        // entities are flattened in order.
        return result.getVulnerableElements().getOrDefault(cve, Collections.emptySet()).stream()
                .flatMap(entity -> entity.getTraces().stream())
                .collect(Collectors.toList());
    }

    /**
     * The bad elements of the last run, written after it into the via log's data folder.
     */
    private static Path badElementsFile() {
        // The path is resolved from the logger's current file name, so it follows wherever the
        // logger writes.
        return ViaLogger.getInstance().getFilename().toAbsolutePath().getParent().resolve(ViaLogger.DATA).resolve("bad_elements.json");
    }

    private static String badElements() throws IOException {
        // A missing file reads as the empty string, so contains checks are false and an equality
        // check with "" passes.
        return Files.exists(badElementsFile()) ? new String(Files.readAllBytes(badElementsFile()), StandardCharsets.UTF_8) : "";
    }

    @Test
    void elementsAreLookedUpInTheDllsAndTracedThroughTheTypeDependencies() throws Exception {
        DependencyInfo a = dependency(libA);
        DependencyInfo b = dependency(libB);
        // LibC.dll is taken from the same folder as the other binaries.
        DependencyInfo c = dependency(new File(libA.getParentFile(), "LibC.dll"));
        // This is the same DLL as b but has no sha1, so prioritize drops it and reports its
        // artifact id.
        DependencyInfo unhashed = dependency(libB, null, Collections.singletonMap(libB.getName(), libB.getAbsolutePath()));
        // CVE-A's first element starts with a dot, and the test expects it to be found as
        // LibA.Vuln's member Run all the same.
        EuaResult result = prioritize(Arrays.asList(a, b, c, unhashed), false,
                cve(a.getSha1(), "CVE-A", element(".LibA.Vuln:Run"), element("LibA.Vuln:Value"), element("LibA.Vuln:Mode")),
                cve(a.getSha1(), "CVE-D", element("LibA.Util:NoSuch")),
                cve(c.getSha1(), "CVE-E", element("LibC.Codec:Decode")),
                cve(b.getSha1(), "CVE-B", element("LibB.Writer:Write")),
                cve(b.getSha1(), "CVE-C", element("LibB.Writer:Close")));

        // Run is a member, Value and Mode are found through get_Value and set_Mode.
        assertEquals(Status.SUCCESS, status(a, "CVE-A"));
        // Only the first trace is checked, from App.Service through LibA.Util to LibA.Vuln.
        assertEquals(Arrays.asList("App.Service", "LibA.Util", "LibA.Vuln"), traces(a, "CVE-A").get(0));
        // LibC is reached only through LibA; an element LibA.Util lacks is not traced.
        assertEquals(List.of(List.of("App.Service", "LibA.Util", "LibC.Codec")), traces(c, "CVE-E"));
        assertEquals(List.of(), traces(a, "CVE-D"));
        // LibB.Writer is in LibB.dll but no application type leads to it.
        assertEquals(Status.SUCCESS, status(b, "CVE-B"));
        assertTrue(traces(b, "CVE-B").isEmpty());
        // Close is in no DLL.
        assertEquals(Status.NO_ELEMENTS_IN_DATABASE, status(b, "CVE-C"));
        // Only elements found in no DLL are written out; found ones, such as LibA.Vuln's members
        // and Write, are not.
        assertTrue(badElements().contains("LibB.Writer:Close"));
        assertFalse(badElements().contains("LibA.Vuln"));
        assertFalse(badElements().contains("LibB.Writer:Write"));
        // The dependency with neither sha1 nor additional sha1 is dropped.
        assertEquals(Collections.singleton("LibB-unhashed"), result.getIssues().get(MessageCode.EUA010.toString()));
    }

    @Test
    void elementOfClearedDllsCountsAsPresent() throws Exception {
        DependencyInfo b = dependency(libB);
        Map<String, String> cleared = new LinkedHashMap<>();
        cleared.put("name", "LibB.dll");
        cleared.put("sha1", b.getSha1());
        prioritize(Collections.singletonList(b), false,
                cve(b.getSha1(), "CVE-C", element("LibB.Writer:Close", "sha1", b.getSha1(), "clearedDlls", Collections.singletonList(cleared))));

        assertEquals(Status.SUCCESS, status(b, "CVE-C"));
        assertEquals("", badElements());
    }

    @Test
    void missingDllFailsAndSitePackagesListTheExistingModules() throws Exception {
        Map<String, String> modules = new LinkedHashMap<>();
        modules.put("LibA.dll", libA.getAbsolutePath());
        // A second module name maps to the same DLL. The expected site-packages key shows .dll
        // removed and the space and plus turned into dots: "My Lib+x.dll" becomes "My.Lib.x".
        modules.put("My Lib+x.dll", libA.getAbsolutePath());
        DependencyInfo a = dependency(libA, sha1(libA), modules);
        // The module path names a file that is never created, so b's analysis fails while a's
        // succeeds.
        DependencyInfo b = dependency(libB, sha1(libB), Collections.singletonMap("LibB.dll", new File(root, "Gone.dll").getPath()));
        // With debug on, the run leaves out/site_packages.json in the output folder, which is read
        // below.
        prioritize(Arrays.asList(a, b), true,
                cve(a.getSha1(), "CVE-A", element("LibA.Vuln:Run")),
                cve(b.getSha1(), "CVE-B", element("LibB.Writer:Write")));

        assertEquals(Status.SUCCESS, status(a, "CVE-A"));
        assertEquals(Status.FAILURE, status(b, "CVE-B"));
        Map<String, String> sitePackages = new Gson().fromJson(
                new String(Files.readAllBytes(Paths.get(config.outputDir, "out", "site_packages.json")), StandardCharsets.UTF_8),
                new TypeToken<Map<String, String>>() { }.getType());
        Map<String, String> expected = new HashMap<>();
        expected.put("LibA", libA.getAbsolutePath());
        expected.put("My.Lib.x", libA.getAbsolutePath());
        // Gone.dll does not exist, so LibB has no entry in the expected map.
        assertEquals(expected, sitePackages);
    }

    @Test
    void typeNameFilterGroupsCompilerGeneratedTypesAndDropsConsecutiveDuplicates() {
        // Trace: "Ns.Foo.Run.d__3" is keyed under Ns.Foo.Run, and the next "Ns.Foo.Run" repeats
        // that key, so it is dropped. "Ns.Foo.c__DisplayClass2_0" is keyed under Ns.Foo, and the
        // next "Ns.Foo" is dropped. Ns.Bar stands alone. The later Ns.Foo is kept because it does
        // not follow an equal key. "d__3x" does not count as generated, so it keeps its own name.
        // Each entry keeps the first name of its run as its value.
        List<TypeEntry<String>> entries = new DotNetDependencyAnalyzer(config).createTypeNameFilter().apply(Arrays.asList(
                "Ns.Foo.Run.d__3", "Ns.Foo.Run", "Ns.Foo.c__DisplayClass2_0", "Ns.Foo", "Ns.Bar", "Ns.Foo", "Ns.Foo.d__3x"));

        assertEquals(Arrays.asList("Ns.Foo.Run", "Ns.Foo", "Ns.Bar", "Ns.Foo", "Ns.Foo.d__3x"),
                entries.stream().map(entry -> entry.key).collect(Collectors.toList()));
        assertEquals(Arrays.asList("Ns.Foo.Run.d__3", "Ns.Foo.c__DisplayClass2_0", "Ns.Bar", "Ns.Foo", "Ns.Foo.d__3x"),
                entries.stream().map(TypeEntry::getValue).collect(Collectors.toList()));
    }
}
