/*
 * Runs JDepsRunner and SymlinkClassPathBuilder with the JDK's own jdeps on code compiled into a
 * temporary folder, where app.Main calls lib.Helper. The first test checks the dot file written
 * per archive, then how a corrupt jar and a missing tool are reported. The second checks the link
 * the symlink builder makes for each class-path entry.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import lorlerix.analysis.utils.ViaLogger;

class JDepsRunnerTest {
    /**
     * Uses the jdeps of the JVM running the tests.
     */
    static final String JDEPS = Path.of(System.getProperty("java.home"), "bin", "jdeps").toString();
    /**
     * Main's call into Helper is the dependency edge the dot file must show.
     */
    static final String HELPER = "package lib; public class Helper { public static String hi() { return \"hi\"; } }";
    static final String MAIN = "package app; public class Main { public static void main(String[] a) { System.out.println(lib.Helper.hi()); } }";

    @TempDir
    Path dir;

    @Test
    void analyzeWritesDotFiles() throws Exception {
        File lib = TestJars.jar(dir.resolve("lib.jar").toFile(), null, HELPER);
        File app = TestJars.jar(dir.resolve("app.jar").toFile(), lib.getPath(), MAIN);
        File dots = dir.resolve("dots").toFile();

        // The first argument is the archive to analyze; the second is the class path that resolves
        // its references.
        AnalysisResult result = new JDepsRunner(JDEPS, dots, false).analyze(app.getPath(), lib.getPath());

        assertTrue(result.isSuccess(), result.getOutput());
        // (?s) lets .* cross line breaks. The edge must name lib.Helper with its jar in
        // parentheses.
        assertTrue(Files.readString(dots.toPath().resolve("app.jar.dot")).matches("(?s).*\"app.Main\" +-> \"lib.Helper \\(lib.jar\\)\".*"));
        assertTrue(dots.toPath().resolve("lib.jar.dot").toFile().isFile());

        // A text file under a .jar name. jdeps fails on it, and analyze reports this as an
        // unsuccessful result carrying the tool's output rather than throwing.
        Path corrupt = Files.writeString(dir.resolve("corrupt.jar"), "not a jar");
        AnalysisResult failed = new JDepsRunner(JDEPS, dots, false).analyze(corrupt.toString(), lib.getPath());
        assertFalse(failed.isSuccess());
        assertTrue(failed.getOutput().contains("ZipException"), failed.getOutput());
        // A tool path that does not exist makes analyze throw instead, and a message with code
        // EUA145 is logged.
        assertThrows(RuntimeException.class, () -> new JDepsRunner(dir.resolve("no-jdeps").toString(), dots, false).analyze(app.getPath(), lib.getPath()));
        assertTrue(ViaLogger.INSTANCE.getMessages().toString().contains("EUA145"));
    }

    @Test
    void symlinkBuilderLinksEachClassPathEntry() throws Exception {
        File lib = TestJars.jar(dir.resolve("lib.jar").toFile(), null, HELPER);
        File classes = TestJars.compile(dir.resolve("classes").toFile(), lib.getPath(), MAIN);

        File dots = dir.resolve("dots").toFile();
        // The class path names a copy of lib.jar in the working directory by a relative path.
        Path copy = Files.copy(lib.toPath(), Path.of("lib.jar"), StandardCopyOption.REPLACE_EXISTING);
        AnalysisResult result = new SymlinkClassPathBuilder(JDEPS, dots, false)
                .analyze(classes.getPath(), copy + File.pathSeparator + classes.getPath());

        assertTrue(result.isSuccess(), result.getOutput());
        assertTrue(Files.readString(dots.toPath().resolve("classes.dot")).contains("\"lib.Helper (lib.jar)\""));
        // The link folder is created beside the dots folder in the temporary directory.
        Path links = dir.resolve("cp_symlinks");
        // isSameFile follows the link, so it must lead to the copy even though the class path gave
        // a relative path.
        assertTrue(Files.isSameFile(copy, links.resolve("lib.jar")));
        assertEquals(classes.toPath(), Files.readSymbolicLink(links.resolve("classes")));
        // Exactly one link per class-path entry.
        assertEquals(2, links.toFile().list().length);
        Files.delete(copy);
    }
}
