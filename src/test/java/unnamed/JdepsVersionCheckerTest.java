/*
 * Checks that JdepsVersionChecker accepts the running JDK's jdeps and any version outside 11 up to
 * 11.0.1. It points the checker at small shell scripts in the test's temporary folder, and each
 * script echoes the version string it was given.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JdepsVersionCheckerTest {

    @TempDir
    Path dir;

    @Test
    void acceptsTheJdksJdeps() {
        assertTrue(new JdepsVersionChecker(JDepsRunnerTest.JDEPS).isSupported());
    }

    @Test
    void refusesOnlyJdeps11Below11_0_2() throws Exception {
        assertTrue(checker("1.8.0_292").isSupported());
        assertTrue(checker("17").isSupported());
        // A plain "11" is refused too, so it is treated as lower than 11.0.2.
        assertFalse(checker("11").isSupported());

        JdepsVersionChecker old = checker("11.0.1");
        assertFalse(old.isSupported());
        assertEquals("Cannot run analysis with JDeps version 11 below 11.0.2. Version: 11.0.1\n", old.getErrorMessage());

        JdepsVersionChecker fixed = checker("11.0.2");
        assertTrue(fixed.isSupported());
        // A supported version leaves the error message empty, not null.
        assertEquals("", fixed.getErrorMessage());
    }

    /** A stand-in jdeps: a script that prints the given version. */
    private JdepsVersionChecker checker(String version) throws Exception {
        Path script = dir.resolve("jdeps-" + version);
        // The script needs a POSIX shell at /bin/sh, and it must be made executable on the next
        // line or the checker could not run it.
        Files.writeString(script, "#!/bin/sh\necho '" + version + "'\n");
        script.toFile().setExecutable(true);
        return new JdepsVersionChecker(script.toString());
    }
}
