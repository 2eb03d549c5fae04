/*
 * Holds CVE sets grouped under string keys in one public mutable map.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import lorlerix.via.api.vulnerability.mapping.CVE;

public final class CveIndex {
	public Map<String, Set<CVE>> cvesByKey = new HashMap<>();
}
