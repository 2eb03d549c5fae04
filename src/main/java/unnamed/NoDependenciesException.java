/*
 * A final AnalysisException subtype whose one constructor passes only a message upward.
 */
package unnamed;

public final class NoDependenciesException extends AnalysisException {

	public NoDependenciesException(String message) {
		super(message);
	}

}
