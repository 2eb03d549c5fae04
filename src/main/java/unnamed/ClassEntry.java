/*
 * Identifies a class by name and by the path of its containing file.
 */
package unnamed;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

public final class ClassEntry {
	private final String name;

	/**
	 * Part of equals and hashCode, so it must not be reassigned while the entry sits in a hash set
	 * or is a map key.
	 */
	String path;

	public final String getName() {
		return name;
	}

	public ClassEntry(final String path, final String name) {
		this.name = name;
		this.path = path;
	}

	public final String getFileName() {
		final Path p = Paths.get(this.path);
		// For example "/x/lib/a.jar" yields "a.jar", while a relative "lib/a.jar" is returned
		// whole.
		if (p.isAbsolute()) {
			return p.getFileName().toString();
		}
		return this.path;
	}

	@Override
	public final boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		final ClassEntry k = (ClassEntry) o;
		if (!Objects.equals(name, k.name)) {
			return false;
		}
		return Objects.equals(path, k.path);
	}

	@Override
	public final int hashCode() {
		return Objects.hash(name, path);
	}
}
