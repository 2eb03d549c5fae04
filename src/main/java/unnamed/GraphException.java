/*
 * A RuntimeException, so callers need not declare it; constructors pass message and cause straight
 * to the superclass.
 */
package unnamed;

/**
 * Unchecked exception for failed graph checks.
 */
public final class GraphException extends RuntimeException {

	public GraphException() {}

	public GraphException(final String message) {
		super(message);
	}

	public GraphException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
