/*
 * Runs the configured jdeps binary with -version and parses major, minor and patch numbers from
 * its output to decide support. Each part is read from the first output line that matches either
 * the legacy "1.x.y_z" pattern or the "x.y.z" pattern and has that part present. Any parsed major
 * other than 11 is accepted, while 11 and an unparsed major go on to the minor and patch checks.
 * The error text is filled only when 11.0 has a patch below 2.
 */
package unnamed;

import com.google.common.base.Strings;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

import lorlerix.analysis.utils.CommandLineProcess;
import lorlerix.analysis.utils.ViaLogger;

/**
 * Checks that the JDeps version is supported; JDeps 11 releases
 * below 11.0.2 are rejected.
 */
public final class JdepsVersionChecker implements VersionCheck {
	private static final ViaLogger logger = ViaLogger.getInstance();
	private String errorMessage;
	/**
	 * Starts empty; its keys are set as environment variables for the jdeps run and reset
	 * afterwards.
	 */
	private Map<String, String> properties;
	private final String jdepsPath;

	public JdepsVersionChecker(final String jdepsPath) {
		this.jdepsPath = jdepsPath;
		this.properties = new HashMap<String, String>();
	}

	@Override
	public final boolean isSupported() {
		boolean result = false;
		final String jdepsVersion = getJdepsVersion();
		final int majorNumber = parseVersionPart(jdepsVersion, VersionPart.MAJOR);
		final boolean isVersion11 = majorNumber == 11;
		// -1 means no line parsed; like 11, it falls through to the minor and patch checks.
		if (!isVersion11 && majorNumber != -1) {
			result = true;
		} else {
			final int minorNumber = parseVersionPart(jdepsVersion, VersionPart.MINOR);
			// Also returns false, with no error message, when minor could not be parsed, for
			// example output of just "11".
			if (minorNumber != 0) {
				return result;
			} else {
				final int patchNumber = parseVersionPart(jdepsVersion, VersionPart.PATCH);
				// A patch of -1, as in "11.0", counts as supported; "11.0.1" is rejected, "11.0.2"
				// accepted.
				if (patchNumber < 2 && patchNumber != -1) {
					result = false;
					this.errorMessage = "Cannot run analysis with JDeps version "
							+ "11 below 11.0.2. Version: " + jdepsVersion;
				} else {
					result = true;
				}
			}
		}
		return result;
	}

	@Override
	public final String getErrorMessage() {
		return Strings.nullToEmpty(this.errorMessage);
	}

	/**
	 * Major version of JDeps.
	 * @param version The version string.
	 * @return Jdeps major version.
	 */
	public static int parseMajorVersion(final String version) {
		return parseVersionPart(version, VersionPart.MAJOR);
	}

	private static int parseVersionPart(final String version,
			final VersionPart targetPart) {
		final List<String> lines = splitLines(version);
		for (final String line : lines) {
			// Example: "1.8.0_201" gives major 8, minor 0, patch 201, through groups 1, 3 and 5 as
			// numbered in VersionPart.
			final String series = "^1\\.(\\d+)(\\.(\\d+)(_(\\d+).*)?)?$";
			final Integer value = matchVersion(line, series, targetPart);
			if (value != null) {
				return value;
			}
			// Tried second; "11.0.2" cannot match the legacy pattern because its second character
			// is not a dot.
			final String beyond = "^(\\d+)(\\.(\\d+)(\\.(\\d+).*)?)?$";
			final Integer value2 = matchVersion(line, beyond, targetPart);
			if (value2 != null) {
				return value2;
			}
		}
		logger.error("Unable to parse jdeps "
				+ targetPart.toString().toLowerCase() + "version: " + version);
		return -1;
	}

	private static List<String> splitLines(final String version) {
		List<String> lines = new LinkedList<>();
		try {
			lines = IOUtils.readLines(new StringReader(version));
		} catch (final IOException e) {
			logger.error("Unable to read lines: " + version);
		}
		return lines;
	}

	private static Integer matchVersion(final String inputStr,
			final String regEx, final VersionPart targetPart) {
		final Pattern pattern = Pattern.compile(regEx);
		final Matcher matcher = pattern.matcher(inputStr);
		// When the requested optional group is absent, e.g. minor of "11", the line does not count
		// as a match for that part.
		if (matcher.matches() && matcher.group(targetPart.value) != null) {
			return Integer.parseInt(matcher.group(targetPart.value));
		}
		return null;
	}

	public final String getJdepsVersion() {
		final CommandLineProcess processRunner = new CommandLineProcess(".", new String[] { this.jdepsPath, "-version" });
		processRunner.setEnvironmentVariables(this.properties);
		processRunner.execute();
		final String result = processRunner.getProcessOutput();
		processRunner.resetEnvironmentVariables(this.properties.keySet());
		logger.safeLogInfo("jdeps version: ", result);
		return result;
	}
}
