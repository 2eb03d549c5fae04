/*
 * Builds a small library jar and an application jar whose Main extends lib.Base. It writes a scope
 * file listing both and loads a class hierarchy from that file once for every test. The tests
 * check lookup of a class by its source name. They also check that resolving dependencies maps
 * abstract classes and interfaces to their concrete subtypes, each with the jar it came from,
 * reuses entries across calls and leaves out the classes of excluded artifacts.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClassDependencyResolverTest {
    @TempDir
    static Path dir;
    static File lib;
    static ClassHierarchy cha;

    @BeforeAll
    static void hierarchy() throws Exception {
        lib = TestJars.jar(dir.resolve("lib.jar").toFile(), null,
                "package lib; public abstract class Base { }",
                "package lib; public class Impl extends Base { }",
                "package lib; public interface Api { }",
                "package lib; public class ApiImpl implements Api { }",
                "package lib; public class Outer { public abstract static class Inner { } }",
                "package lib; public class InnerImpl extends Outer.Inner { }");
        // The application jar is compiled against lib.jar's path so that Main can extend lib.Base.
        File app = TestJars.jar(dir.resolve("app.jar").toFile(), lib.getPath(),
                "package app; public class Main extends lib.Base { }");
        String scopeFile = dir.resolve("scope.txt").toString();
        ClasspathWriter.writeClasspathFile(lib.getPath(), app.getPath(), scopeFile, Set.of(lib.getPath()));
        // The scope file must already exist here, since readScope reads it before the hierarchy is
        // built.
        cha = GraphUtils.buildClassHierarchy(ScopeBuilder.readScope(scopeFile, ClassDependencyResolverTest.class.getClassLoader()));
    }

    @Test
    void findClassByNameUnderTheDefaultLoader() {
        // Class names come back in internal form, with an L prefix and slashes, and JDK classes
        // resolve under the Primordial loader.
        assertEquals("Llib/Impl", TypeResolver.findClassByName(cha, "lib.Impl").getName());
        assertEquals("Primordial", TypeResolver.findClassByName(cha, "java.lang.String").getClassLoader().getName());
        // A nested class is found by its binary name only.
        assertNull(TypeResolver.findClassByName(cha, "lib.Outer.Inner"));
    }

    @Test
    void concreteLeavesWithTheirJars() {
        ClassDependencyResolver resolver = new ClassDependencyResolver(cha);
        List<ClassEntry> classes = List.of(entry("lib.Base"), entry("lib.Api"), entry("lib.Outer.Inner"),
                entry("lib.Impl"), entry("lib.Missing"));

        // An empty exclusion set leaves every artifact in, so app.Main is listed under lib.Base as
        // well.
        Map<ClassEntry, Set<ClassEntry>> all = resolver.resolveDependencies(classes, Set.of());
        // lib.Impl has no subclass and only non-leaf supertypes; lib.Missing is not found.
        assertEquals(Map.of(
                "lib.Base", Set.of("lib.Impl@lib.jar", "app.Main@app.jar"),
                "lib.Api", Set.of("lib.ApiImpl@lib.jar"),
                "lib.Outer.Inner", Set.of("lib.InnerImpl@lib.jar")), named(all));
        // Picks lib.Impl from lib.Base's results so its path and identity can be checked below,
        // and orElseThrow fails the test if it is absent.
        ClassEntry impl = all.get(classes.get(0)).stream().filter(k -> k.getName().equals("lib.Impl")).findFirst().orElseThrow();
        assertEquals(lib.getPath(), impl.path);

        // Classes of the artifacts are left out; a class seen before is the same entry.
        Map<ClassEntry, Set<ClassEntry>> withoutApp = resolver.resolveDependencies(List.of(entry("lib.Base")), Set.of("app.jar"));
        assertEquals(Map.of("lib.Base", Set.of("lib.Impl@lib.jar")), named(withoutApp));
        // Taking the first value of the first key is enough, because withoutApp has exactly one
        // key with one entry.
        assertSame(impl, withoutApp.values().iterator().next().iterator().next());
    }

    private static ClassEntry entry(String name) {
        // Every query entry carries lib.jar as its file name, whatever class it names.
        return new ClassEntry("lib.jar", name);
    }

    private static Map<String, Set<String>> named(Map<ClassEntry, Set<ClassEntry>> result) {
        Map<String, Set<String>> names = new TreeMap<>();
        result.forEach((k, v) -> names.put(k.getName(),
                v.stream().map(e -> e.getName() + "@" + e.getFileName()).collect(Collectors.toCollection(TreeSet::new))));
        return names;
    }
}
