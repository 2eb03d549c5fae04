/*
 * Runs the Python scanner, created as PythonDependencyAnalyzer creates it, over files written into
 * a temp folder. It checks the order of the scanned nodes, their versions, the types collected and
 * the file-to-file relations reported. The first test hides import text in strings, comments and a
 * docstring, none of which may count, and adds relative imports, a tab-indented import and nested
 * functions. The second test shows that the pruning predicate stops the walk at a file, and that a
 * language the factory lacks is rejected.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.analysis.ar.nodes.ARType;

/**
 * The Python scanner as the Python analyzer creates it.
 */
class DependencyScannerTest {

    /**
     * JUnit gives each test its own folder, so files from one test never reach the other.
     */
    @TempDir
    File root;

    private void write(String relative, String text) throws IOException {
        File file = new File(root, relative);
        // Parent folders such as .venv/site-packages/lib/sub are created before the file is
        // written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private String path(String relative) throws IOException {
        // Canonical form resolves symlinks and dot segments, so a file gives the same string in
        // the application set, the version map and the expected relations.
        return new File(root, relative).getCanonicalPath();
    }

    @Test
    void parsesDeclarationsAndFollowsImports() throws IOException {
        // Only the lines importing os, lib.sub.deep and (mod, helper) are real imports. The
        // docstring, the comment after mod and both string literals hold import text that must be
        // skipped, so lib.other is never scanned.
        write("app/app.py", "\"\"\"Docstring: import lib.other\n"
                + "from lib import other\"\"\"\n"
                + "import os, lib.sub.deep as d\n"
                + "from lib import (mod,  # import lib.other\n"
                + "    helper as h)\n"
                + "x = 'from lib import other'; y = \"\\\"import lib.other\"\n"
                + "\n"
                + "class Runner(object):\n"
                + "    @staticmethod\n"
                + "    def run():\n"
                + "        def inner():\n"
                + "            pass\n"
                + "        return mod.go()\n"
                + "\n"
                + "def main(): Runner.run()\n");
        // The libraries lie inside the application's folder: they are no application files.
        String sitePackages = "app/.venv/site-packages/";
        write(sitePackages + "lib/__init__.py", "");
        // Both imports in mod.py are relative to lib, and the second sits under a tab-indented if,
        // so both resolve inside the package.
        write(sitePackages + "lib/mod.py", "from .sub import deep\nif True:\n\tfrom . import helper\n");
        // helper imports the lib package itself. That gives an edge to __init__.py but no new
        // node, since lib was already scanned.
        write(sitePackages + "lib/helper.py", "import lib\n");
        write(sitePackages + "lib/other.py", "def unused(): pass\n");
        write(sitePackages + "lib/sub/deep.py", "def go(): pass\n");

        PythonDependencyAnalyzer analyzer = new PythonDependencyAnalyzer();
        List<String> relations = new ArrayList<>();
        // Only the app folder counts as application code, so site-packages inside it is scanned as
        // library code; relations go into the list and nothing is pruned.
        DependencyScanner scanner = analyzer.createScanner(Set.of(path("app")), relations::add, node -> false);
        List<ScanNode> nodes = scanner.scan(new File(root, "app"), List.of(new File(root, sitePackages)),
                Map.of(path(sitePackages + "lib"), "1.0"), analyzer::collectTypes);

        // The order follows the imports of app.py: the lib package, then lib.sub.deep, lib.mod and
        // lib.helper. os yields no node.
        assertEquals(List.of("app", "lib", "lib.sub.deep", "lib.mod", "lib.helper"),
                nodes.stream().map(node -> node.file.getName()).collect(Collectors.toList()));
        // The version map is keyed by the canonical lib folder, so every library file reports 1.0,
        // while the application reports null.
        assertEquals(Arrays.asList(null, "1.0", "1.0", "1.0", "1.0"),
                nodes.stream().map(node -> node.file.getVersion()).collect(Collectors.toList()));
        // Classes and files are left out of the collected types; nested functions are not.
        assertEquals(Set.of("run", "inner", "main"),
                nodes.get(0).types.stream().map(ARType::getName).collect(Collectors.toSet()));
        // The first declaration of app is Runner, whose first member, run, has Runner as its
        // parent.
        assertEquals("Runner", nodes.get(0).file.getDeclarations().get(0).getDeclarations().get(0).getParent().getName());
        String app = path("app/app.py");
        String lib = path(sitePackages + "lib") + File.separator;
        assertEquals(List.of(
                app + " -> " + lib + "__init__.py",
                app + " -> " + lib + "sub" + File.separator + "deep.py",
                app + " -> " + lib + "mod.py",
                app + " -> " + lib + "helper.py",
                lib + "mod.py -> " + lib + "sub" + File.separator + "deep.py",
                lib + "mod.py -> " + lib + "helper.py",
                lib + "helper.py -> " + lib + "__init__.py"), relations);
    }

    @Test
    void stopsAtPrunedFilesAndRejectsOtherLanguages() throws IOException {
        write("app.py", "import a\n");
        write("a.py", "import b\n");
        write("b.py", "");
        PythonDependencyAnalyzer analyzer = new PythonDependencyAnalyzer();
        List<String> relations = new ArrayList<>();
        // a is pruned, so it is still listed but its import of b is never followed: b gets neither
        // a node nor a relation.
        DependencyScanner scanner = analyzer.createScanner(Set.of(path("app.py"), path("a.py"), path("b.py")), relations::add,
                node -> node.file.getName().equals("a"));
        List<ScanNode> nodes = scanner.scan(new File(root, "app.py"), List.of(), Map.of(), analyzer::collectTypes);

        assertEquals(List.of("app", "a"), nodes.stream().map(node -> node.file.getName()).collect(Collectors.toList()));
        assertEquals(List.of(path("app.py") + " -> " + path("a.py")), relations);
        // The .NET language is rejected by the generic factory, here with empty path sets and
        // default settings.
        assertThrows(UnsupportedOperationException.class, () -> DependencyScanner.create(Language.DotNet, root,
                DelegatingContextSelector.fromFilePaths(Set.of()), relation -> { }, new AnalysisSettings(), node -> false));
    }
}
