package unnamed;

/**
 * Decides which class names the trace building keeps as nodes: a name is kept when it is included
 * and not excluded.
 */
public interface ContextFilter {

    boolean isExcluded(String name);

    boolean isIncluded(String name);
}
