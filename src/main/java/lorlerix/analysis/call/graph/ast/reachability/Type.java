package lorlerix.analysis.call.graph.ast.reachability;

/**
 * How a library is imported: its default export, one named export, or the whole module.
 */
public enum Type {
    DEFAULT,
    NAMED,
    NAMESPACE
}
