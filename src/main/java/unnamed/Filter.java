package unnamed;

/**
 * A node of the analysis: an abstract object of some class. Nodes are context values too.
 */
public interface Filter extends ContextValue {

    ClassInfo getClassInfo();
}
