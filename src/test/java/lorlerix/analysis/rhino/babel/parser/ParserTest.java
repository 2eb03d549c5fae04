package lorlerix.analysis.rhino.babel.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.FunctionNode;

import unnamed.JavaScriptAstParser;

/**
 * Parser.build and its twin JavaScriptAstParser.parse2 run the node script on the working
 * directory's parent (the repository root under surefire).
 */
class ParserTest {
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
        check(JavaScriptAstParser::parse2, JavaScriptAstParser.threadErrors);
    }

    private void check(Parse parse, Map<String, Map<String, Set<String>>> errors) throws Exception {
        File js = copy("greeter.js");
        File ts = copy("shout.ts");
        File broken = copy("broken.js");

        AstRoot jsRoot = parse.parse(js, transpiled(js), dir.toFile());
        Map<String, Integer> lines = functionLines(jsRoot);
        assertEquals(4, lines.get("Greeter"));
        assertEquals(14, lines.get("run"));
        assertEquals(18, lines.get("load"));
        assertEquals(3, functionLines(parse.parse(ts, transpiled(ts), dir.toFile())).get("shout"));
        parse.parse(broken, transpiled(broken), dir.toFile());

        Map<String, Set<String>> threadErrors = errors.get(Thread.currentThread().getName());
        assertFalse(threadErrors.get("broken").isEmpty());
        assertNull(threadErrors.get("greeter"));
        assertNull(threadErrors.get("shout.ts"));
        try (Stream<Path> files = Files.list(dir)) {
            assertEquals(Set.of("greeter.js", "shout.ts", "broken.js"),
                    files.map(f -> f.getFileName().toString()).collect(Collectors.toSet()));
        }
        assertSame(jsRoot, parse.parse(js, transpiled(js), dir.toFile()));
    }

    private File copy(String name) throws Exception {
        Path target = dir.resolve(name);
        Files.copy(Path.of(getClass().getResource("/js/" + name).toURI()), target);
        return target.toFile();
    }

    private static File transpiled(File file) {
        String path = file.getPath();
        return new File(path.substring(0, path.lastIndexOf('.')) + "_transpiled.js");
    }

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
