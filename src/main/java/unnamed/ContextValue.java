package unnamed;

/**
 * A value a context holds under a key.
 */
public interface ContextValue {
}
