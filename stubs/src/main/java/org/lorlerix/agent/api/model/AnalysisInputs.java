// Stands in for the agent's AnalysisInputs, which cannot be had: a plain gson bean with the
// members this library calls.
package org.lorlerix.agent.api.model;

import java.util.HashMap;
import java.util.Map;

/**
 * What the agent found out about a dependency for the analysis: the artifact id the analysis
 * knows it by, and its modules mapped to their files (for example a package's DLLs).
 */
public class AnalysisInputs {

    private String euaArtifactId;
    private Map<String, String> modulesToPaths = new HashMap<>();

    /**
     * For gson, so that inputs without modules keep the empty map.
     */
    private AnalysisInputs() {
    }

    public AnalysisInputs(String euaArtifactId, Map<String, String> modulesToPaths) {
        this.euaArtifactId = euaArtifactId;
        this.modulesToPaths = modulesToPaths;
    }

    public String getEuaArtifactId() {
        return euaArtifactId;
    }

    public Map<String, String> getModulesToPaths() {
        return modulesToPaths;
    }
}
