/*
 * Checked exception for analysis failures, carrying a message and optionally a cause.
 */
package unnamed;

public class AnalysisException extends Exception {
    public AnalysisException(String message, Throwable cause) {
        super(message, cause);
    }

    public AnalysisException(String message) {
        super(message);
    }
}
