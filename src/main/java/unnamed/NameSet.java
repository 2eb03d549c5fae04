/*
 * Wraps one public mutable set of distinct string names.
 */
package unnamed;

import java.util.HashSet;
import java.util.Set;

public final class NameSet {
	public final Set<String> names = new HashSet<>();
}
