/*
 * Accepts a ScanNode when any of its types is matched by any of the given CVE filters.
 */
package unnamed;

import java.util.Collection;
import java.util.function.Predicate;

import org.lorlerix.analysis.ar.nodes.ARType;

public final class VulnerableTypePredicate implements Predicate {
	private Collection<CveFilter> filters;

	public VulnerableTypePredicate(final Collection<CveFilter> filters) {
		this.filters = filters;
	}

	private boolean matchesType(final ARType type) {
		return this.filters.stream().anyMatch(w -> w.matches(type));
	}

	@Override
	public final boolean test(final Object object) {
		// Takes any object but casts it to ScanNode, so other arguments throw ClassCastException.
		return ((ScanNode) object).types.stream().anyMatch(this::matchesType);
	}
}
