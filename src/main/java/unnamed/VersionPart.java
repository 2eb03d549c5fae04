package unnamed;

/**
 * The enum of version part.
 */
public enum VersionPart {
	/**
	 * The values are regex group numbers shared by both version patterns in JdepsVersionChecker.
	 */
	MAJOR(1),
	MINOR(3),
	PATCH(5);

	final int value;

	VersionPart(final int value) { this.value = value; }

}
