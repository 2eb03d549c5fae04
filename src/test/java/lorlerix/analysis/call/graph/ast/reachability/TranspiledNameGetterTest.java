/*
 * Checks that TranspiledNameGetter, given a library file under node_modules, keeps the requested
 * name and type and maps each exported function of the file to its path relative to root and its
 * line.
 */
package lorlerix.analysis.call.graph.ast.reachability;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unnamed.TranspiledNameGetter;

class TranspiledNameGetterTest {

    @Test
    void buildsNameGetterFromLibraryFile(@TempDir Path root) throws Exception {
        Path lib = root.resolve("node_modules/lib/index.js");
        Files.createDirectories(lib.getParent());
        Files.writeString(lib, "import fs from 'fs';\n\nexport function read(p) {\n  return fs.readFileSync(p);\n}\n"
                + "export const write = (p, d) => fs.writeFileSync(p, d);\n");

        NameGetter getter = new TranspiledNameGetter("read", lib.toString(), "NAMED", root.toString());

        assertEquals("read", getter.name);
        assertEquals(Type.NAMED, getter.type);
        assertEquals("node_modules/lib/index.js:3", getter.mapping.get("read"));
        assertEquals("node_modules/lib/index.js:6", getter.mapping.get("write"));
    }
}
