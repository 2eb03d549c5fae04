package unnamed;

import java.util.Collection;

import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;

import lorlerix.analysis.utils.AnalysisMetadata;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.update.GlobalAnalysisResult;

/**
 * Writes into the global result the statuses that do not need an analysis.
 */
public class ResultUpdater {

    private final AnalysisMetadata metadata;

    public ResultUpdater(AnalysisMetadata metadata) {
        this.metadata = metadata;
    }

    /**
     * Records the mode of the run in the metadata and, from the server reply, the statuses it
     * decides: CROSS_LANGUAGE for a library of another language, NO_ELEMENTS_IN_DATABASE for a
     * vulnerability the server has no elements for.
     */
    public void update(AnalysisVulnerabilityElements elements, GlobalAnalysisResult globalResult, String mode) {
        metadata.setMode(mode);
        for (Collection<AnalysisLibVulnerability> vulnerabilities : elements.getSha1ToElements().values()) {
            for (AnalysisLibVulnerability vulnerability : vulnerabilities) {
                if (vulnerability.isCrossLanguage()) {
                    ResultStore.updateStatus(vulnerability.getSha1(), VulnerabilityAnalysisResult.Status.CROSS_LANGUAGE, vulnerability.getVulnerability(), globalResult);
                } else if (vulnerability.getElements().isEmpty()) {
                    setNoElementsInDatabase(globalResult, vulnerability);
                }
            }
        }
    }

    /**
     * The vulnerability's elements are not in the database, or not in the library the database
     * names.
     */
    public void setNoElementsInDatabase(GlobalAnalysisResult globalResult, AnalysisLibVulnerability vulnerability) {
        ResultStore.updateStatus(vulnerability.getSha1(), VulnerabilityAnalysisResult.Status.NO_ELEMENTS_IN_DATABASE, vulnerability.getVulnerability(), globalResult);
    }
}
