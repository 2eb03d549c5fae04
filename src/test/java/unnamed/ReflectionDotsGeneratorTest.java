/*
 * Builds two jars once with TestJars, runs jdeps over them into a dots folder, and derives a class
 * hierarchy from a scope file that marks the library jar. Each test copies the dots into its own
 * folder before handing them to ReflectionDotsGenerator. The first test checks which classes count
 * as reflection users, which abstract types map to which concrete classes, and that the new edges
 * are saved into lib.jar.dot. The second test gives the generator a jdeps that cannot run.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * jdeps DOT files of an application class that calls java.lang.reflect and uses an abstract class
 * of a library jar, which has concrete subclasses in the library, one using reflection itself, and
 * the application class.
 */
class ReflectionDotsGeneratorTest {
    /**
     * This is the running JDK's own jdeps, so the tests need a full JDK rather than a bare
     * runtime.
     */
    static final String JDEPS = System.getProperty("java.home") + File.separator + "bin" + File.separator + "jdeps";

    @TempDir
    static Path dir;
    static String classPath;
    static File dots;
    static ClassHierarchy cha;

    @BeforeAll
    static void jarsDotsAndHierarchy() throws Exception {
        File lib = TestJars.jar(dir.resolve("lib.jar").toFile(), null,
                "package lib; public abstract class Base { public abstract int run(); }",
                "package lib; public class Impl extends Base { public int run() { return 1; } }",
                "package lib; public final class Plugins { public static Base load(int[] names) { return new Impl(); } }",
                "package lib; public interface Hook {}",
                "package lib; public class Sub extends Base implements Hook { public int run() { try {"
                        + " return Class.forName(\"lib.Impl\").getMethod(\"run\").getModifiers(); } catch (Exception e) { return 0; } } }");
        // The application compiles against lib.jar, so Main can extend lib.Base and call
        // lib.Plugins.
        File app = TestJars.jar(dir.resolve("app.jar").toFile(), lib.getPath(),
                "package app; public class Main extends lib.Base { public int run() {"
                        + " return java.lang.reflect.Modifier.isPublic(lib.Plugins.load(new int[1]).run()) ? 1 : 0; } }");
        // The library comes first, then the application, joined with the platform path separator.
        classPath = lib + File.pathSeparator + app;
        dots = dir.resolve("dots").toFile();
        dots.mkdirs();
        // Setup stops here if jdeps cannot produce the graphs the tests read.
        assertTrue(new JDepsRunner(JDEPS, dots, false).analyze(app.getPath(), lib.getPath()).isSuccess());
        String scopeFile = dir.resolve("scope.txt").toString();
        // Writes the scope file that readScope loads next; the last argument is a set holding only
        // the library jar.
        ClasspathWriter.writeClasspathFile(lib.getPath(), app.getPath(), scopeFile, Set.of(lib.getPath()));
        cha = GraphUtils.buildClassHierarchy(ScopeBuilder.readScope(scopeFile, ReflectionDotsGeneratorTest.class.getClassLoader()));
    }

    /**
     * Loads every graph in the folder (the filter accepts all paths) and records the folder as
     * dotsDir, which is where the saved graph is read back from.
     */
    private static DotGraphStore load(File from) {
        DotGraphStore store = new DotGraphStore();
        store.dotsDir = from.getPath();
        store.loadGraphs(from.getPath(), path -> true);
        return store;
    }

    @Test
    void reflectionCallerGetsTheConcreteClassesOfWhatItUses() throws Exception {
        File out = dir.resolve("out").toFile();
        // Each test works on a copy because generate rewrites the graph files in that folder.
        FileUtils.copyDirectory(dots, out);
        DotGraphStore store = load(out);
        ReflectionDotsGenerator generator = new ReflectionDotsGenerator(classPath, dir.toFile(), cha, store, JDEPS);

        // generate returns false here, and the second test shows that true marks a failed jdeps
        // run.
        assertFalse(generator.generate());
        // Main calls java.lang.reflect.Modifier and Sub calls Class.forName, so both are
        // reflection classes; Impl and Plugins are not.
        assertEquals(Set.of("app.Main", "lib.Sub"), generator.reflectionClasses);
        // Each abstract type used maps to its concrete classes: Base to both library subclasses
        // and the application's Main, and the Hook interface to Sub alone.
        assertEquals(Map.of("lib.Base", Set.of("lib.Impl", "app.Main", "lib.Sub"), "lib.Hook", Set.of("lib.Sub")), generator.reflectionDots);

        // The edges are written into the library's graph, which loads back with them.
        DotGraph saved = new DotGraphStore().loadGraph(new File(out, "lib.jar.dot").getPath());
        DotVertex base = saved.getVertex("lib.Base");
        // An added edge leads to a vertex labelled with the class and its jar, while the source
        // vertex carries the bare class name.
        assertTrue(saved.containsEdge(base, saved.getVertex("lib.Impl (lib.jar)")));
        assertTrue(saved.containsEdge(base, saved.getVertex("app.Main (app.jar)")));
        assertTrue(saved.containsEdge(saved.getVertex("lib.Hook"), saved.getVertex("lib.Sub (lib.jar)")));
        // This edge comes from jdeps itself and must survive the rewrite.
        assertTrue(saved.containsEdge(saved.getVertex("lib.Plugins"), saved.getVertex("lib.Base (lib.jar)")));
        // The saved file starts with a digraph named after the jar, followed by a Path comment
        // line.
        assertTrue(Files.readString(new File(out, "lib.jar.dot").toPath()).startsWith("digraph \"lib.jar\" {\n    // Path: "));
    }

    @Test
    void failedJdepsRunSetsTheFailureFlag() throws Exception {
        File out = dir.resolve("broken").toFile();
        FileUtils.copyDirectory(dots, out);
        DotGraphStore store = load(out);

        // A jdeps path that cannot be executed.
        ReflectionDotsGenerator generator = new ReflectionDotsGenerator(classPath, dir.toFile(), cha, store, "no-jdeps");
        assertTrue(generator.generate());
    }
}
