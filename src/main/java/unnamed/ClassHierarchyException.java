package unnamed;

/**
 * The class hierarchy of a scope could not be built.
 */
public class ClassHierarchyException extends Exception {
    public ClassHierarchyException(String message, Throwable cause) {
        super(message, cause);
    }
}
