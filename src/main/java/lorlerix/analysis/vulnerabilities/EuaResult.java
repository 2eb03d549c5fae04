package lorlerix.analysis.vulnerabilities;

import java.util.Map;
import java.util.Set;

/**
 * The outcome of a run for the agent: the texts of the issues met, grouped by message code.
 */
public class EuaResult {

    private final Map<String, Set<String>> issues;

    public EuaResult(Map<String, Set<String>> issues) {
        this.issues = issues;
    }

    public Map<String, Set<String>> getIssues() {
        return issues;
    }

    @Override
    public String toString() {
        return "EuaResult" + issues;
    }
}
