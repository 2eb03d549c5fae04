package lorlerix.analysis.vulnerabilities;

import java.util.Collection;
import java.util.Map;

import org.lorlerix.agent.api.model.DependencyInfo;

import lorlerix.analysis.server.ServerSender;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;

/**
 * What the agent calls: analyze the application named by the "appPath" parameter against the
 * vulnerable elements the sender fetches for its dependencies, and set each dependency's
 * analysis result.
 */
public interface VulnerabilitiesAnalysis {

    /**
     * Returns the texts of the issues met.
     */
    @Deprecated
    Collection<String> runAnalysis(ServerSender<AnalysisVulnerabilityElements> vulnerabilityFetcher,
                                   Collection<DependencyInfo> dependencies,
                                   Map<String, String> params);

    EuaResult prioritize(ServerSender<AnalysisVulnerabilityElements> vulnerabilityFetcher,
                         Collection<DependencyInfo> dependencies,
                         Map<String, String> params);
}
