package unnamed;

import com.google.common.collect.Queues;
import com.google.gson.Gson;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARType;

import lorlerix.via.api.vulnerability.mapping.VulnerableElement;

/**
 * Dependency analyzer for python projects.
 */
public final class PythonDependencyAnalyzer extends AbstractSourceDependencyAnalyzer {
	@Override
	protected final DependencyScanner createScanner(final Set<String> activeFilePaths,
			final Consumer<String> relationConsumer, final Predicate<ScanNode> prunePredicate) {
		// The rough set of active paths becomes the file filter the scanner is created with.
		final File output = new File(outputDir);
		final FilterMatcher roughSet = buildFileSet(activeFilePaths);
		return DependencyScanner.create(Language.Python, output, roughSet, relationConsumer, options, prunePredicate);
	}

	/**
	 * Resolves the given path against the canonical path of the
	 * base directory.
	 */
	@Override
	protected final String resolvePath(final String dependencyPath,
			final File installDir) {
		try {
			// Each result is the dependency path appended to the base directory's canonical path,
			// then made absolute.
			return Paths.get(installDir.getCanonicalPath(), dependencyPath)
					.toAbsolutePath().toString();
		} catch (final Throwable e) {
			// The IOException from getCanonicalPath is passed on unwrapped, without a throws
			// clause.
			throw rethrow(e);
		}
	}

	/**
	 * Builds the file filter from the given paths after logging
	 * the rough set of files. Logging failures are ignored.
	 */
	private FilterMatcher buildFileSet(
			final Set<String> activeFilePaths) {
		// Serialising or logging the paths must never stop the filter from being built, so every
		// failure here is ignored.
		try {
			this.logger.log(
					"Rough set of files: " + new Gson().toJson(activeFilePaths));
		} catch (final Throwable ignored) {}
		return DelegatingContextSelector.fromFilePaths(activeFilePaths);
	}

	/**
	 * Collects all {@link ARType types} from the supplied {@code node}
	 * which are not {@link ARClass classes} nor {@link ARFile files}.
	 */
	@Override
	protected final Set<ARType> collectTypes(final ARFile node, final String prefix) {
		// A FIFO queue, so the walk is breadth-first. Order does not matter because the result is
		// a set.
		final ArrayDeque<ARType> queue = Queues.newArrayDeque();
		queue.add(node);
		final Set<ARType> result = new HashSet<>();
		while (!queue.isEmpty()) {
			final ARType type = queue.poll();
			if (type instanceof ARClass || type instanceof ARFile) {
				// classes and files are skipped
			} else {
				result.add(type);
			}
			// Declarations of skipped classes and files are still queued, so types nested inside
			// them are collected.
			queue.addAll(type.getDeclarations());
		}
		return result;
	}

	/**
	 * Converts a vulnerable element string, which has the pattern
	 * of '%version%@@@%modulename%&&&%filepath%%%%' or
	 * '%version%@@@%modulename%%%%' into a {@link CveFilter}.
	 *
	 * @param vulnerableElement The vulnerable element DTO.
	 * @return The matching {@link CveFilter cve filter}.
	 */
	@Override
	protected final CveFilter toCveFilter(
			final VulnerableElement vulnerableElement) {
		final String element = vulnerableElement.getElement();
		String filePath = null;
		final String moduleName;
		// Example: "1.2@@@mod&&&a/b.py%%%" gives module "mod" and file path "a/b.py". Without
		// "&&&", the file path stays null.
		if (element.contains("&&&")) {
			moduleName = extractBetween(element, "@@@", "&&&");
			filePath = extractBetween(element, "&&&", "%%%");
		} else {
			moduleName = extractBetween(element, "@@@", "%%%");
		}
		// The version is everything before the first "@@@". If "@@@" is missing, indexOf returns
		// -1 and substring throws.
		final String version = element.substring(0, element.indexOf("@@@"));
		return new CveFilter(version, moduleName, filePath, new ElementMatcher());
	}

	/**
	 * Returns the text after the last start marker, up to the first end marker. Both markers are
	 * regex patterns. If the message is only the delimiter, split yields no parts and the result
	 * is null.
	 */
	private static String extractBetween(final String message,
			final String start, final String end) {
		String result = null;
		final String[] parts = message.split(start);
		if ((parts.length) > 0) {
			result = (parts[parts.length - 1]).split(end)[0];
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
		// The cast is erased, so the original throwable is rethrown as is. The return type lets
		// callers write "throw rethrow(...)".
		throw (T) thrown;
	}
}
