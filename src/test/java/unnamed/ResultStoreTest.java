/*
 * Checks how ResultStore.updateStatus merges statuses per sha1 and CVE into a
 * GlobalAnalysisResult. A later status replaced SUCCESS, a later NO_ELEMENTS_IN_DATABASE did not
 * replace FAILURE, and each sha1 keeps its own CVE map.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult.Status;

import lorlerix.via.api.vulnerability.update.GlobalAnalysisResult;

class ResultStoreTest {

    @Test
    void updateStatusKeepsAFailure() {
        GlobalAnalysisResult globalResult = new GlobalAnalysisResult();
        ResultStore.updateStatus("s1", Status.SUCCESS, "CVE-1", globalResult);
        // NO_ELEMENTS_IN_DATABASE replaces the earlier SUCCESS for the same sha1 and CVE.
        ResultStore.updateStatus("s1", Status.NO_ELEMENTS_IN_DATABASE, "CVE-1", globalResult);
        ResultStore.updateStatus("s1", Status.FAILURE, "CVE-2", globalResult);
        // FAILURE stays in place even though NO_ELEMENTS_IN_DATABASE arrives afterwards.
        ResultStore.updateStatus("s1", Status.NO_ELEMENTS_IN_DATABASE, "CVE-2", globalResult);
        // The same CVE under another sha1 goes into a separate map.
        ResultStore.updateStatus("s2", Status.CROSS_LANGUAGE, "CVE-1", globalResult);

        assertEquals(Map.of("s1", Map.of("CVE-1", Status.NO_ELEMENTS_IN_DATABASE, "CVE-2", Status.FAILURE),
                        "s2", Map.of("CVE-1", Status.CROSS_LANGUAGE)),
                globalResult.getSha1ToCveToStatus());
    }
}
