package unnamed;

/**
 * Keys of the values a context holds.
 */
public final class ContextKeys {

    /**
     * The class the context is for: a ClassValueHolder or a node (Filter).
     */
    public static final String CLASS_KEY = "class";

    private ContextKeys() {
    }
}
