package unnamed;

/**
 * Carries only a message, with no cause.
 */
public final class AnalysisException2 extends AnalysisException {

	public AnalysisException2(String message) {
		super(message);
	}

}
