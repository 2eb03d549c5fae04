package unnamed;

/**
 * A context: the values it holds, each under its key (see ContextKeys).
 */
public interface ContextHandle {

    /**
     * The value under key, or null when the context holds none.
     */
    ContextValue get(String key);
}
