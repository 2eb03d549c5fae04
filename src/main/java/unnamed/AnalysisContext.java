package unnamed;

import java.util.Collection;
import java.util.Collections;

import org.lorlerix.agent.api.model.DependencyInfo;

import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;

/**
 * What an analysis works on: the application, the dependencies left after filtering, the class
 * names of the frameworks among them, and the server's vulnerable elements. EMPTY is the context
 * of a run with no vulnerable elements, which is not analyzed.
 */
public final class AnalysisContext {

    public static final AnalysisContext EMPTY = new AnalysisContext(null, Collections.emptyList(), new NameSet(), new AnalysisVulnerabilityElements());

    public final String appPath;
    public final Collection<DependencyInfo> dependencies;
    public final NameSet frameworkClassNames;
    public final AnalysisVulnerabilityElements elements;

    public AnalysisContext(String appPath, Collection<DependencyInfo> dependencies, NameSet frameworkClassNames, AnalysisVulnerabilityElements elements) {
        this.appPath = appPath;
        this.dependencies = dependencies;
        this.frameworkClassNames = frameworkClassNames;
        this.elements = elements;
    }
}
