package unnamed;

/**
 * Exception class signifying the given analysis input is invalid.
 */
public final class InvalidAnalysisInputException extends RuntimeException {

    /**
     * The message is always prefixed with "Invalid analysis inputs: " before the reason.
     */
    public InvalidAnalysisInputException(String reason) {
        super("Invalid analysis inputs: " + reason);
    }
}
