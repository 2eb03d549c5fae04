/*
 * Tests NodePackageUtils against small npm-style module folders built under a temporary root. It
 * covers reading package.json fields and dependencies, building a package identifier, and
 * resolving a module's main file. That file can come from a main field, a main without .js, a
 * folder's index.js, a plain index.js, or a file named after the folder. The module helper writes
 * each folder and its files. The last test also checks the messages ViaLogger records when a
 * module has no entry file.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorlerix.analysis.utils.MessageCode;
import lorlerix.analysis.utils.ViaLogger;

class NodePackageUtilsTest {

    @TempDir
    Path root;

    @Test
    void readsPackageJsonFields() throws Exception {
        File app = module("app", "{\"name\": \"app\", \"version\": \"1.2.3\", \"dependencies\": {\"left-pad\": \"1.0.0\"},"
                + " \"devDependencies\": {\"jest\": \"29\"}}", "index.js");
        File nameOnly = module("node_modules/bare", "{\"name\": \"bare\"}", "index.js");

        assertEquals("1.2.3", NodePackageUtils.getPackageJsonField(app, "version"));
        // A field absent from package.json gives null rather than an exception.
        assertNull(NodePackageUtils.getPackageJsonField(app, "main"));
        // Passing a file inside the module instead of the module folder also gives null.
        assertNull(NodePackageUtils.getPackageJsonField(new File(app, "index.js"), "name"));

        assertTrue(NodePackageUtils.hasPackageDependency(app, "left-pad"));
        // Only the dependencies section counts; an entry under devDependencies gives false.
        assertFalse(NodePackageUtils.hasPackageDependency(app, "jest"));
        // A folder without package.json gives false, whereas a path that is a plain file throws
        // AnalysisException.
        assertFalse(NodePackageUtils.hasPackageDependency(root.toFile(), "left-pad"));
        assertThrows(AnalysisException.class, () -> NodePackageUtils.hasPackageDependency(new File(app, "index.js"), "x"));

        // The identifier is found from a file inside the module and takes the package.json name
        // and version.
        PackageIdentifier id = NodePackageUtils.getPackageIdentifier(new File(app, "index.js").getPath()).get();
        assertEquals("app", id.name);
        assertEquals("1.2.3", id.version);
        // With a name but no version, no identifier is produced.
        assertTrue(NodePackageUtils.getPackageIdentifier(nameOnly.getPath()).isEmpty());
    }

    @Test
    void findsMainFile() throws Exception {
        File main = module("node_modules/a", "{\"main\": \"lib/start.js\"}", "lib/start.js", "index.js");
        File noSuffix = module("node_modules/b", "{\"main\": \"lib/start\"}", "lib/start.js");
        File dir = module("node_modules/c", "{\"main\": \"lib\"}", "lib/index.js");
        File index = module("node_modules/d", "{}", "index.js", "d.js");
        File named = module("node_modules/e", null, "e.js");
        File scoped = module("node_modules/@s/mod", "{\"main\": \"main.js\"}", "main.js", "lib/sub/x.js");

        assertEquals(new File(main, "lib/start.js").getCanonicalFile(), NodePackageUtils.getMainFile(new File(main, "lib"), true));
        // A main without a suffix resolves by adding .js.
        assertEquals(new File(noSuffix, "lib/start.js").getCanonicalFile(), NodePackageUtils.getMainFile(noSuffix, true));
        // A main naming a folder resolves to that folder's index.js.
        assertEquals(new File(dir, "lib/index.js").getCanonicalFile(), NodePackageUtils.getMainFile(dir, true));
        // With no main field, index.js is picked over the other .js file.
        assertEquals(new File(index, "index.js").getCanonicalFile(), NodePackageUtils.getMainFile(index, true));
        // Without a package.json, the file named like the module folder (e.js in folder e) is the
        // main file.
        assertEquals(new File(named, "e.js").getCanonicalFile(), NodePackageUtils.getMainFile(named, true));
        // Starting from lib/sub, which has no package.json, still yields main.js of the enclosing
        // scoped module.
        assertEquals(new File(scoped, "main.js").getCanonicalFile(), NodePackageUtils.getMainFile(new File(scoped, "lib/sub"), true));
    }

    @Test
    void moduleWithoutEntryFailsWhenDirect() throws Exception {
        File direct = module("node_modules/direct", "{\"main\": \"gone.js\"}", "other.js");
        File nested = module("node_modules/nested", "{}", "other.js");
        String nestedPath = nested.getCanonicalPath();

        // With the flag true, a main field naming a file that does not exist throws.
        assertThrows(AnalysisException.class, () -> NodePackageUtils.getMainFile(direct, true));
        // With the flag false, a module with no entry file gives null instead.
        assertNull(NodePackageUtils.getMainFile(nested, false));

        // ViaLogger is a shared instance whose messages may hold entries from other tests, so
        // anyMatch only looks for the expected code and text.
        assertTrue(ViaLogger.getInstance().getMessages().stream()
                .anyMatch(m -> m.code == MessageCode.EUA250 && m.getText().contains("direct")));
        assertTrue(ViaLogger.getInstance().getMessages().stream()
                .anyMatch(m -> m.code == MessageCode.EUA255 && m.getText().contains(nestedPath)));
    }

    /**
     * Creates root/path, writes package.json unless packageJson is null, and writes each listed
     * file with a one-line CommonJS export after creating its parent folders. It returns the
     * module folder.
     */
    private File module(String path, String packageJson, String... files) throws Exception {
        Path dir = Files.createDirectories(root.resolve(path));
        if (packageJson != null) {
            Files.writeString(dir.resolve("package.json"), packageJson);
        }
        for (String file : files) {
            Files.createDirectories(dir.resolve(file).getParent());
            Files.writeString(dir.resolve(file), "module.exports = 1;\n");
        }
        return dir.toFile();
    }
}
