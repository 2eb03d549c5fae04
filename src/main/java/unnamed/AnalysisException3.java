package unnamed;

/**
 * Analysis exception.
 */
public final class AnalysisException3 extends RuntimeException {

	/**
	 * Unchecked, so it can be thrown without a throws clause.
	 */
	public AnalysisException3() {}

	public AnalysisException3(final String message) {
		super(message);
	}

	public AnalysisException3(final String message, final Throwable cause) {
		super(message, cause);
	}
}
