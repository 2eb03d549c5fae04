/*
 * Fills a NameGetter from a script library: it parses libPath together with a sibling
 * "_transpiled.js" file against rootDir, then sets the import name, the type and the mapping from
 * buildMapping.
 */
package unnamed;

import java.io.File;
import java.io.IOException;

import lorlerix.analysis.call.graph.ast.reachability.NameGetter;
import lorlerix.analysis.call.graph.ast.reachability.Type;

public final class TranspiledNameGetter extends NameGetter {

        public TranspiledNameGetter(String importName, String libPath, String type, String rootDir) {
            try {
                var libFile = new File(libPath);
                var rootDirFile = new File(rootDir);
                var libName = libFile.getCanonicalPath();
                // Cuts the canonical path at its last dot. Example: "/r/x.js" becomes "/r/x", and
                // the parser is given "/r/x_transpiled.js".
                libName = libName.substring(0, libName.lastIndexOf("."));
                this.ast = JavaScriptAstParser.parse(libFile, new File(libName + "_transpiled.js"),
                                                      rootDirFile);
                this.name = importName;
                // type must exactly match a Type constant name, or IllegalArgumentException is
                // thrown.
                this.type = Type.valueOf(type);
                this.mapping = buildMapping(libPath, rootDir);
            } catch (IOException e) {
                // Any IOException raised in the try, including from getCanonicalPath, leaves the
                // constructor unchecked and unchanged.
                throw sneakyThrow(e);
            }
        }

        // Rethrows a checked exception without declaring it
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
}
