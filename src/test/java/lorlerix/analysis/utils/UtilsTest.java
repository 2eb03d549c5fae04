/*
 * Checks that groupBySha1 gathers every node of the dependency trees under its sha1, null
 * included, and that existingCanonicalFile resolves existing paths and refuses missing ones.
 */
package lorlerix.analysis.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.agent.api.model.DependencyInfo;

import unnamed.AnalysisException;

class UtilsTest {

    private static DependencyInfo dependency(String sha1, DependencyInfo... children) {
        DependencyInfo dependency = new DependencyInfo();
        dependency.setSha1(sha1);
        dependency.getChildren().addAll(List.of(children));
        return dependency;
    }

    @Test
    void groupBySha1GroupsTheTrees() {
        DependencyInfo b = dependency("s2");
        DependencyInfo c = dependency("s1");
        DependencyInfo d = dependency(null);
        // Two trees: a (s1) over b (s2) and d (no sha1); e (s3) over c (s1).
        DependencyInfo a = dependency("s1", b, d);
        DependencyInfo e = dependency("s3", c);

        Map<String, List<DependencyInfo>> map = new Utils().groupBySha1(List.of(a, e));

        // Map.of refuses null keys, so the null group is checked on its own; s1 holds a before c.
        assertEquals(Map.of("s1", List.of(a, c), "s2", List.of(b), "s3", List.of(e)),
                Map.of("s1", map.get("s1"), "s2", map.get("s2"), "s3", map.get("s3")));
        assertEquals(List.of(d), map.get(null));
        // Four keys: s1, s2, s3 and null.
        assertEquals(4, map.size());
    }

    @Test
    void existingCanonicalFileGivesTheCanonicalFileOfAnExistingPath(@TempDir Path dir) throws Exception {
        File app = Files.createFile(dir.resolve("app.war")).toFile();
        // A path that goes through a folder x that does not exist and back by .. gives the same
        // canonical file as the direct path.
        assertEquals(app.getCanonicalFile(), Utils.existingCanonicalFile(dir.resolve("x/../app.war").toString()));
        assertThrows(AnalysisException.class, () -> Utils.existingCanonicalFile(dir.resolve("missing.war").toString()));
    }
}
