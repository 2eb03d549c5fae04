/*
 * Analysis failure raised when an input's format is not supported.
 */
package unnamed;

public final class UnsupportedFormatException extends AnalysisException {

    public UnsupportedFormatException(String message) {
        super(message);
    }
}
