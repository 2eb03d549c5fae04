package lorlerix.analysis.call.graph.ast.reachability;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.FunctionNode;

/**
 * Names what an import of a library reaches: the parsed library, the import's name and type, and
 * the mapping from each named function of the library to its place in the sources.
 */
public abstract class NameGetter {
    protected AstRoot ast;
    protected String name;
    protected Type type;
    protected Map<String, String> mapping;

    /**
     * Maps each named function of the parsed library to "path:line", the path being the library's
     * path relative to the root folder and the line the function's line in the original source.
     */
    protected Map<String, String> buildMapping(String libPath, String rootDir) {
        String relativePath = new File(rootDir).getAbsoluteFile().toPath()
                .relativize(new File(libPath).getAbsoluteFile().toPath()).toString();
        Map<String, String> result = new LinkedHashMap<>();
        ast.visit((AstNode node) -> {
            if (node instanceof FunctionNode && ((FunctionNode) node).getFunctionName() != null) {
                result.putIfAbsent(((FunctionNode) node).getName(), relativePath + ":" + node.getLineno());
            }
            return true;
        });
        return result;
    }
}
