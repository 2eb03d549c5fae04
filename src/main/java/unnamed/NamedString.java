/*
 * Wraps a mutable string whose equality and hash follow the value; two null values compare equal
 * and hash to zero.
 */
package unnamed;

public final class NamedString {
	public String value;

	@Override
	public final boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		final NamedString that = (NamedString) o;
		if (this.value != null) {
			return this.value.equals(that.value);
		}
		return that.value == null;
	}

	@Override
	public final int hashCode() {
		int result = 0;
		if (this.value != null) {
			result = this.value.hashCode();
		}
		return result;
	}

	public NamedString(final String value) { this.value = value; }

	@Override
	public final String toString() {
		// Returns null when value is null.
		return this.value;
	}
}
