package unnamed;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import lorlerix.via.api.vulnerability.update.GlobalAnalysisResult;

/**
 * Decides which of the server's vulnerable elements the analysis looks for. A vulnerability left
 * with none gets the NO_ELEMENTS_IN_DATABASE status.
 */
public abstract class ElementResolver {
    /** Each vulnerability with the elements resolved for it. */
    public final Map<AnalysisLibVulnerability, Set<VulnerableElement>> vulnerableElements = new LinkedHashMap<>();
    protected final GlobalAnalysisResult globalResult;
    protected final ResultUpdater resultUpdater;

    protected ElementResolver(GlobalAnalysisResult globalResult, ResultUpdater resultUpdater) {
        this.globalResult = globalResult;
        this.resultUpdater = resultUpdater;
    }

    public void resolve(String appPath, AnalysisVulnerabilityElements elements) throws AnalysisException {
        for (Map.Entry<String, Collection<AnalysisLibVulnerability>> libraryVulnerabilities : elements.getSha1ToElements().entrySet()) {
            if (!isResolved(libraryVulnerabilities.getKey())) {
                continue;
            }
            for (AnalysisLibVulnerability vulnerability : libraryVulnerabilities.getValue()) {
                final Set<VulnerableElement> resolved = new LinkedHashSet<>();
                for (VulnerableElement element : vulnerability.getElements()) {
                    if (exists(element.getElement())) {
                        resolved.add(element);
                    }
                }
                if (resolved.isEmpty()) {
                    resultUpdater.setNoElementsInDatabase(globalResult, vulnerability);
                } else {
                    vulnerableElements.put(vulnerability, resolved);
                }
            }
        }
    }

    /**
     * Whether the vulnerabilities of the library with this sha1 are resolved at all.
     */
    protected boolean isResolved(String sha1) {
        return true;
    }

    /**
     * Whether the element (a method, e.g. "lib.Vuln.run()V" or "lib.Vuln.run") is one the analysis
     * can find.
     */
    protected abstract boolean exists(String element) throws AnalysisException;
}
