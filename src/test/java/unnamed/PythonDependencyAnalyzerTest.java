/*
 * Rebuilds the Python project before each test. It hands PythonDependencyAnalyzer.prioritize a
 * dependency located at site-packages, plus a lambda that returns the chosen vulnerabilities as
 * the server's reply. It then reads the traces stored on the dependency's
 * VulnerabilityAnalysisResult. Elements are written as version, @@@, module, an optional &&& and
 * file path, then %%%. The tests vary the version, the file, the modules listed in the analysis
 * inputs, and the separator.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.agent.api.model.AnalysisInputs;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.VulnerableEntity;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;

import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;

/**
 * A Python project analyzed through prioritize: app/app.py imports lib.mod of a library installed
 * in site-packages; lib.mod imports lib.helper; lib.other is never imported.
 */
class PythonDependencyAnalyzerTest {

    /**
     * The same sha1 is set on the dependency, used as the reply's map key and stored in every
     * vulnerability, which is what ties them together.
     */
    private static final String SHA1 = "5ha1lib";

    @TempDir
    File root;
    private File app;
    private File sitePackages;

    @BeforeEach
    void writeProject() throws IOException {
        app = new File(root, "app");
        sitePackages = new File(root, "venv/site-packages");
        write(new File(app, "app.py"), "from lib import mod\n\n\ndef main():\n    mod.run()\n");
        write(new File(sitePackages, "lib/__init__.py"), "VERSION = '1.0'\n");
        write(new File(sitePackages, "lib/mod.py"), "from . import helper\n\n\ndef run():\n    return helper.load()\n");
        write(new File(sitePackages, "lib/helper.py"), "def load():\n    return 1\n");
        write(new File(sitePackages, "lib/other.py"), "def unused():\n    pass\n");
    }

    private static void write(File file, String text) throws IOException {
        // Parent folders are created first because Files.write does not create them.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private DependencyInfo dependency(Map<String, String> modulesToPaths) {
        DependencyInfo dependency = new DependencyInfo();
        dependency.setSha1(SHA1);
        dependency.setArtifactId("lib");
        dependency.setVersion("1.0");
        // The system path is the site-packages folder; element files such as lib/mod.py appear in
        // traces under it.
        dependency.setSystemPath(sitePackages.getPath());
        // Maps each module the analyzer should scan to its path relative to the system path;
        // modules left out are not scanned, as onlyActivePathsAreScanned shows.
        dependency.setAnalysisInputs(new AnalysisInputs("lib", modulesToPaths));
        return dependency;
    }

    /**
     * Builds a vulnerability with one element string under the shared sha1; no test checks the two
     * numeric ids.
     */
    private static AnalysisLibVulnerability cve(String cve, String element) {
        AnalysisLibVulnerability vulnerability = new AnalysisLibVulnerability(SHA1, "lib", cve);
        vulnerability.addElement(new VulnerableElement(new VulnerableEntity(element, 1, 2)));
        return vulnerability;
    }

    /**
     * Runs the analysis the way the agent does, the server replying the given vulnerabilities,
     * and returns the dependency's result.
     */
    private VulnerabilityAnalysisResult prioritize(DependencyInfo dependency, AnalysisLibVulnerability... vulnerabilities) {
        List<DependencyInfo> dependencies = List.of(dependency);
        // The lambda ignores the dependencies it receives and answers with the given
        // vulnerabilities under SHA1, in a mutable list.
        new PythonDependencyAnalyzer().prioritize(deps -> {
            AnalysisVulnerabilityElements reply = new AnalysisVulnerabilityElements();
            reply.getSha1ToElements().put(SHA1, new ArrayList<>(List.of(vulnerabilities)));
            return reply;
        }, dependencies, Map.of("appPath", app.getPath()));
        // This is null when the analysis failed, as the last test checks.
        return dependency.getVulnerabilityAnalysisResult();
    }

    private static List<List<String>> traces(VulnerabilityAnalysisResult result, String cve) {
        // Flattens the traces of every entity recorded for the CVE. Each trace lists canonical
        // file paths from the application file to the file that was reached.
        Set<VulnerableEntity> entities = result.getVulnerableElements().get(cve);
        List<List<String>> traces = new ArrayList<>();
        entities.forEach(entity -> traces.addAll(entity.getTraces()));
        return traces;
    }

    private String path(String relative) throws IOException {
        // Expected paths are made canonical so they compare equal to the trace entries.
        return new File(root, relative).getCanonicalPath();
    }

    @Test
    void reachedElementsGetATraceFromTheApplicationsFile() throws IOException {
        VulnerabilityAnalysisResult result = prioritize(dependency(Map.of("lib", "lib")),
                cve("CVE-1", "1.0@@@lib&&&lib/mod.py%%%"),
                cve("CVE-2", "1.0@@@lib&&&lib/other.py%%%"),
                cve("CVE-3", "1.0@@@lib&&&lib/helper.py%%%"),
                cve("CVE-4", "0.9@@@lib&&&lib/mod.py%%%"));

        // app.py imports lib.mod directly, so CVE-1's trace holds two files.
        assertEquals(List.of(List.of(path("app/app.py"), path("venv/site-packages/lib/mod.py"))), traces(result, "CVE-1"));
        // other.py is never imported, so CVE-2 gets no trace.
        assertEquals(List.of(), traces(result, "CVE-2"));
        // mod, vulnerable itself, leads on to helper.
        assertEquals(List.of(List.of(path("app/app.py"), path("venv/site-packages/lib/mod.py"),
                path("venv/site-packages/lib/helper.py"))), traces(result, "CVE-3"));
        // The element names another version of the library.
        assertEquals(List.of(), traces(result, "CVE-4"));
        // An element that is never reached still records SUCCESS, not a failure.
        assertEquals(VulnerabilityAnalysisResult.Status.SUCCESS, result.getVulnerableElementsStatus().get("CVE-2"));
    }

    @Test
    void elementWithoutFilePathMatchesTheWholeModule() throws IOException {
        VulnerabilityAnalysisResult result = prioritize(dependency(Map.of("lib", "lib")), cve("CVE-5", "1.0@@@lib%%%"));

        // lib/__init__.py declares no function: mod and helper hold the module's code the
        // application reaches.
        assertEquals(List.of(List.of(path("app/app.py"), path("venv/site-packages/lib/mod.py")),
                List.of(path("app/app.py"), path("venv/site-packages/lib/mod.py"), path("venv/site-packages/lib/helper.py"))),
                traces(result, "CVE-5"));
    }

    @Test
    void onlyActivePathsAreScanned() throws IOException {
        // The library's analysis inputs name helper alone: mod, which the application imports,
        // is not scanned, so helper is not reached either.
        VulnerabilityAnalysisResult result = prioritize(dependency(Map.of("lib.helper", "lib/helper.py")),
                cve("CVE-3", "1.0@@@lib&&&lib/helper.py%%%"));
        assertEquals(List.of(), traces(result, "CVE-3"));
    }

    @Test
    void elementWithoutVersionSeparatorFailsTheAnalysis() {
        VulnerableElement element = new VulnerableElement(new VulnerableEntity("1.0lib&&&lib/mod.py%%%", 1, 2));
        // toCveFilter throws StringIndexOutOfBoundsException on an element that has no @@@.
        assertThrows(StringIndexOutOfBoundsException.class, () -> new PythonDependencyAnalyzer().toCveFilter(element));

        // The whole analysis fails, so the dependency gets no result.
        AnalysisLibVulnerability bad = new AnalysisLibVulnerability(SHA1, "lib", "CVE-6");
        bad.addElement(element);
        // Even the well-formed CVE-1 in the same reply gets no result.
        assertNull(prioritize(dependency(Map.of("lib", "lib")), bad, cve("CVE-1", "1.0@@@lib&&&lib/mod.py%%%")));
    }
}
