package unnamed;

/**
 * The version check.
 */
public interface VersionCheck {

	/**
	 * Is supported version
	 */
	boolean isSupported();

	/**
	 * Message explaining why isSupported returned false. JdepsVersionChecker returns "" rather
	 * than null.
	 */
	String getErrorMessage();

}
