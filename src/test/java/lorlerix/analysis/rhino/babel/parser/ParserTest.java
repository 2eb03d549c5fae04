/*
 * Runs one set of checks against both parsers, each passed in as a method reference. A separate
 * test checks that ExtractionHelper answers true to shouldExtract when it is loaded from a jar in
 * a folder whose name holds a space.
 */
package lorlerix.analysis.rhino.babel.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.FunctionNode;

import lorlerix.analysis.utils.ExtractionHelper;
import unnamed.JavaScriptAstParser;

/**
 * Parser.build and its twin JavaScriptAstParser.parse run the node script on the working
 * directory's parent (the repository root under surefire).
 */
class ParserTest {
    /**
     * Matches both Parser.build and JavaScriptAstParser.parse, so check can take either; each gets
     * the source, the file for its transpiled output and the root folder.
     */
    interface Parse {
        AstRoot parse(File file, File transpiled, File rootDir) throws Exception;
    }

    @TempDir
    Path dir;

    @Test
    void parserBuildsAstWithOriginalLines() throws Exception {
        check(Parser::build, Parser.errors);
    }

    @Test
    void javaScriptAstParserBuildsAstWithOriginalLines() throws Exception {
        check(JavaScriptAstParser::parse, JavaScriptAstParser.threadErrors);
    }

    /**
     * errors is keyed by thread name, then by the names the test looks up, such as "broken"; only
     * the current thread's entry is read.
     */
    private void check(Parse parse, Map<String, Map<String, Set<String>>> errors) throws Exception {
        File js = copy("greeter.js");
        File ts = copy("shout.ts");
        File broken = copy("broken.js");

        // The transpiled file name comes from transpiled(): greeter.js gives greeter_transpiled.js
        // in the same folder.
        AstRoot jsRoot = parse.parse(js, transpiled(js), dir.toFile());
        Map<String, Integer> lines = functionLines(jsRoot);
        assertEquals(4, lines.get("Greeter"));
        assertEquals(14, lines.get("run"));
        assertEquals(18, lines.get("load"));
        assertEquals(3, functionLines(parse.parse(ts, transpiled(ts), dir.toFile())).get("shout"));
        // broken.js does not throw; its errors land in the current thread's error map, which is
        // checked below.
        parse.parse(broken, transpiled(broken), dir.toFile());

        Map<String, Set<String>> threadErrors = errors.get(Thread.currentThread().getName());
        assertFalse(threadErrors.get("broken").isEmpty());
        assertNull(threadErrors.get("greeter"));
        assertNull(threadErrors.get("shout.ts"));
        // Only the three copied sources remain, so no transpiled file such as
        // greeter_transpiled.js is left in dir.
        try (Stream<Path> files = Files.list(dir)) {
            assertEquals(Set.of("greeter.js", "shout.ts", "broken.js"),
                    files.map(f -> f.getFileName().toString()).collect(Collectors.toSet()));
        }
        // A second parse of the same file gives the very same tree object, so the first tree is
        // cached.
        assertSame(jsRoot, parse.parse(js, transpiled(js), dir.toFile()));

        // A script without extension gets no map name: that failure is thrown, no tree is cached.
        File script = Files.writeString(dir.resolve("cli"), "#!/usr/bin/env node\nfunction main() { }\n").toFile();
        // The transpiled path is built by hand, since transpiled() cuts at the last dot of the
        // whole path and needs one.
        Exception failure = assertThrows(Exception.class, () -> parse.parse(script, new File(script + "_transpiled.js"), dir.toFile()));
        assertInstanceOf(StringIndexOutOfBoundsException.class, failure.getCause());
    }

    @Test
    void runningJarInAFolderWithASpaceIsExtracted() throws Exception {
        String name = ExtractionHelper.class.getName();
        Path jar = Files.createDirectories(dir.resolve("a b")).resolve("tool.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry(name.replace('.', '/') + ".class"));
            out.write(ExtractionHelper.class.getResourceAsStream(ExtractionHelper.class.getSimpleName() + ".class").readAllBytes());
        }
        // Only ExtractionHelper is defined from the jar, by findClass; every other class goes to
        // the parent loader, so the helper's code comes from the path with the space.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}) {
            @Override
            protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
                return className.equals(name) ? findClass(className) : super.loadClass(className, resolve);
            }
        }) {
            Class<?> helper = loader.loadClass(name);
            // shouldExtract is called on the helper's static INSTANCE and must return true.
            assertEquals(true, helper.getMethod("shouldExtract").invoke(helper.getField("INSTANCE").get(null)));
        }
    }

    private File copy(String name) throws Exception {
        Path target = dir.resolve(name);
        Files.copy(Path.of(getClass().getResource("/js/" + name).toURI()), target);
        return target.toFile();
    }

    /**
     * Cuts at the last dot of the whole path: dir/shout.ts gives dir/shout_transpiled.js.
     */
    private static File transpiled(File file) {
        String path = file.getPath();
        return new File(path.substring(0, path.lastIndexOf('.')) + "_transpiled.js");
    }

    /**
     * Maps each named function to its line. Anonymous functions are skipped, a later function of
     * the same name overwrites an earlier one, and returning true lets the visit go into nested
     * nodes.
     */
    private static Map<String, Integer> functionLines(AstRoot root) {
        Map<String, Integer> lines = new HashMap<>();
        root.visit(node -> {
            if (node instanceof FunctionNode && ((FunctionNode) node).getFunctionName() != null) {
                lines.put(((FunctionNode) node).getName(), node.getLineno());
            }
            return true;
        });
        return lines;
    }
}
