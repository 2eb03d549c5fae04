/*
 * Stamps a source name on every function node of a tree; the walk runs in the constructor, so
 * creating the object does the whole job.
 */
package unnamed;

import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.FunctionNode;
import org.mozilla.javascript.ast.NodeVisitor;

public final class FunctionSourceNameVisitor implements NodeVisitor {
    private String sourceName;

    public FunctionSourceNameVisitor(AstNode node, String sourceName) {
        this.sourceName = sourceName;
        node.visit(this);
    }

    @Override
    public final boolean visit(AstNode node) {
        if (node instanceof FunctionNode) {
            ((FunctionNode) node).setSourceName(this.sourceName);
        }

        // Returning true descends into children, reaching nested functions.
        return true;
    }
}
