/*
 * Builds the scope file, the hierarchy and the 0-1-CFA call graph once in buildOnce and shares
 * them across the tests through static fields. The tests check the scope file, hierarchy lookups,
 * entrypoints, the call path into the library, the DOT output, a classes-folder scope and closing
 * its jars. The missed-target flag of ZeroOneCfaBuilder, kept per thread name, is cleared before
 * each build and read right after it.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.GsonBuilder;
import com.ibm.wala.classLoader.JarFileModule;

import lorlerix.analysis.utils.AnalysisMetadata;
import lorlerix.analysis.utils.ViaLogger;

/**
 * One application jar calling a library jar through a helper, its class hierarchy and call graph
 * built once. The application also has a class calling, and a class extending, a class of a jar
 * that is not in the scope.
 */
class CallGraphAnalyzerTest {
    /**
     * Main reaches lib.Lib.target through Helper.help; Broken calls gone.Gone and Orphan extends
     * it, and gone.Gone's jar is kept out of the scope.
     */
    private static final String[] APP = {
        "package app; public class Main { public static void main(String[] args) { new Helper().help(args.length); } }",
        "package app; public class Helper { public int help(int x) { return lib.Lib.target(x); } }",
        "package app; public class Broken { public static void main(String[] args) { gone.Gone.run(); } }",
        "package app; public class Orphan extends gone.Gone { }",
    };

    /**
     * Static, because buildOnce runs before any instance exists; every test shares this one
     * folder.
     */
    @TempDir
    static Path dir;
    static File lib;
    static File app;
    static File scopeFile;
    static Set<Path> written;
    /**
     * Handed to the analyzer, which records the algorithm in it; the call path test serializes it.
     */
    static AnalysisMetadata metadata = new AnalysisMetadata();
    static CallGraphAnalyzer analyzer = new CallGraphAnalyzer(false, false, metadata);
    static CallGraph graph;
    static boolean missedTarget;

    @BeforeAll
    static void buildOnce() throws Exception {
        lib = TestJars.jar(dir.resolve("lib.jar").toFile(), null,
                "package lib; public class Lib { public static int target(int x) { return x + 1; } }");
        // Their names hold lib.jar's or are part of it.
        File gone = TestJars.jar(dir.resolve("ib.jar").toFile(), null,
                "package gone; public class Gone { public static int run() { return 0; } }");
        // The application is compiled against both lib.jar and ib.jar, so its classes refer to
        // gone.Gone.
        app = TestJars.jar(dir.resolve("mylib.jar").toFile(), lib + File.pathSeparator + gone, APP);
        scopeFile = dir.resolve("scope.txt").toFile();
        // ib.jar is on the class path but not among the jars to analyze.
        written = ClasspathWriter.writeClasspathFile(lib + File.pathSeparator + gone, app.getPath(),
                scopeFile.getPath(), Set.of(lib.getPath()));

        // File output is on only while setScope runs, so the hierarchy warnings reach
        // cha_warnings.txt.
        ViaLogger.getInstance().setShouldWriteToFile(true);
        try {
            analyzer.setScope(scopeFile.getPath());
        } finally {
            ViaLogger.getInstance().setShouldWriteToFile(false);
        }
        // Flags are static and keyed by thread name, so an earlier build on this thread could have
        // left TRUE; clearing first makes the read after the build reflect this build alone.
        ZeroOneCfaBuilder.setFlag(Thread.currentThread().getName(), Boolean.FALSE);
        graph = analyzer.buildCallGraph(analyzer.analysisScope, analyzer.classHierarchy,
                analyzer.findMethods(analyzer.classHierarchy, "app.Main"));
        missedTarget = ZeroOneCfaBuilder.isFlagSet(Thread.currentThread().getName());
    }

    @Test
    void scopeFileListsTheJarsToAnalyze() throws Exception {
        // Lines are joined by CRLF with no final line break; lib.jar is an Extension module, the
        // application an Application one, and ib.jar does not appear.
        assertEquals("Primordial,Java,stdlib,none\r\nPrimordial,Java,jarFile,primordial.jar.model\r\n"
                + "Extension,Java,jarFile," + lib + "\r\nApplication,Java,jarFile," + app,
                Files.readString(scopeFile.toPath()));
        assertEquals(Set.of(lib.toPath(), app.toPath()), written);
    }

    @Test
    void setScopeBuildsTheHierarchyAndLogsItsWarnings() throws Exception {
        ClassHierarchy cha = analyzer.classHierarchy;
        // Types are looked up by their internal name: L, then the class name with slashes.
        ClassInfo helper = cha.lookupClass(ReferenceKey.create(ClassLoaderReference.APPLICATION, "Lapp/Helper"));
        assertEquals(ClassLoaderReference.APPLICATION, helper.getClassLoader());
        // A class whose superclass is not in the scope is left out, with a warning.
        assertNull(cha.lookupClass(ReferenceKey.create(ClassLoaderReference.APPLICATION, "Lapp/Orphan")));
        // The warnings file lies in the DATA folder of the log directory.
        Path warnings = ViaLogger.getInstance().getEUALogsDirectory().resolve(ViaLogger.DATA).resolve("cha_warnings.txt");
        assertTrue(Files.readAllLines(warnings).stream().anyMatch(line -> line.startsWith("CHA warning: ") && line.contains("Lapp/Orphan")));
    }

    @Test
    void findMethodsGivesTheApplicationMethodsOfTheClass() {
        Collection<Entrypoint> entrypoints = analyzer.findMethods(analyzer.classHierarchy, "app.Main");
        // The methods app.Main inherits from java.lang.Object are left out.
        assertEquals(Set.of("app.Main.main([Ljava/lang/String;)V", "app.Main.<init>()V"),
                entrypoints.stream().map(entrypoint -> entrypoint.method.getSignature()).collect(Collectors.toSet()));
        // An unknown class gives null, not an empty collection.
        assertNull(analyzer.findMethods(analyzer.classHierarchy, "app.Missing"));
    }

    @Test
    void callGraphHoldsThePathFromTheApplicationToTheLibrary() throws Exception {
        // Walks from Main.main to Helper.help, whose only callee is Lib.target.
        MethodInfo main = graph.getEntrypoints().stream()
                .filter(method -> method.getSignature().equals("app.Main.main([Ljava/lang/String;)V")).findFirst().orElseThrow();
        MethodInfo help = graph.getCallees(main).stream()
                .filter(method -> method.getSignature().equals("app.Helper.help(I)I")).findFirst().orElseThrow();
        assertEquals(List.of("lib.Lib.target(I)I"),
                graph.getCallees(help).stream().map(MethodInfo::getSignature).collect(Collectors.toList()));
        // Serializing with MetadataAdapter as the exclusion strategy shows that building the graph
        // stored ZERO_ONE_CFA in the metadata.
        String json = new GsonBuilder().setExclusionStrategies(new MetadataAdapter()).create().toJson(metadata);
        assertTrue(json.contains("\"preciseAlgorithm\":\"ZERO_ONE_CFA\""));
        // lib.jar is in the scope, so the build from Main missed no target.
        assertFalse(missedTarget);

        // A call into a class of no jar of the scope: the builder flags the thread.
        ZeroOneCfaBuilder.setFlag(Thread.currentThread().getName(), Boolean.FALSE);
        // Broken calls gone.Gone.run, whose jar is out of the scope, yet a graph still comes back.
        CallGraph broken = analyzer.buildCallGraph(analyzer.analysisScope, analyzer.classHierarchy,
                analyzer.findMethods(analyzer.classHierarchy, "app.Broken"));
        assertNotNull(broken);
        assertTrue(ZeroOneCfaBuilder.isFlagSet(Thread.currentThread().getName()));

        // No entrypoints give no graph at all.
        assertNull(analyzer.buildCallGraph(analyzer.analysisScope, analyzer.classHierarchy, List.of()));
    }

    @Test
    void dotGraphHasNoPrimordialLine() throws Exception {
        File dot = dir.resolve("graph.dot").toFile();
        CallGraphAnalyzer.writeDotGraph(graph, dot.getPath());
        List<String> lines = Files.readAllLines(dot.toPath());
        // No node line names the JDK loader, while the edge from Helper.help to Lib.target shows
        // with its Application and Extension loaders.
        assertTrue(lines.stream().noneMatch(line -> line.contains("Primordial")));
        assertTrue(lines.stream().anyMatch(line -> line.matches(
                ".*\"[^\"]*< Application, Lapp/Helper, help\\(I\\)I >[^\"]*\" -> \"[^\"]*< Extension, Llib/Lib, target\\(I\\)I >.*")));
    }

    @Test
    void classesFolderScopeAndClosingItsJars() throws Exception {
        // Only Main and Helper are compiled, into a folder, against lib.jar.
        File classes = TestJars.compile(dir.resolve("folder").toFile(), lib.getPath(), APP[0], APP[1]);
        File folderScope = dir.resolve("folder-scope.txt").toFile();
        ClasspathWriter.writeClasspathFile(lib.getPath(), classes.getPath(), folderScope.getPath(), Set.of(lib.getPath()));
        // A folder is listed as binaryDir rather than jarFile.
        assertTrue(Files.readString(folderScope.toPath()).endsWith("\r\nApplication,Java,binaryDir," + classes));
        CallGraphAnalyzer folder = new CallGraphAnalyzer(false, false, new AnalysisMetadata());
        folder.setScope(folderScope.getPath());
        // main and the constructor of app.Main, as with the jar scope.
        assertEquals(2, folder.findMethods(folder.classHierarchy, "app.Main").size());

        // Collects the jar modules of all loaders of the scope, lib.jar among them.
        List<JarFileModule> jars = folder.analysisScope.getRoots().stream().flatMap(root -> folder.analysisScope.modulesOf(root).stream())
                .filter(module -> module instanceof JarFileModule).map(module -> (JarFileModule) module).collect(Collectors.toList());
        assertTrue(jars.stream().anyMatch(jar -> jar.getAbsolutePath().equals(lib.getPath())));
        ClasspathWriter.closeAllJars(folder.analysisScope);
        for (JarFileModule jar : jars) {
            // Once closed, a JarFile throws IllegalStateException on entries().
            assertThrows(IllegalStateException.class, () -> jar.getJarFile().entries());
        }
        // A null scope is accepted without an exception.
        ClasspathWriter.closeAllJars(null);
    }
}
