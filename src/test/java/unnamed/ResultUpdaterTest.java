/*
 * Parses a sample server reply with Gson and passes it to ResultUpdater.update. Statuses appear
 * only for CVEs that need no analysis: one with no elements becomes NO_ELEMENTS_IN_DATABASE, and
 * one flagged crossLanguage becomes CROSS_LANGUAGE. The test then marks CVE-1 through
 * setNoElementsInDatabase, as the analysis does when an element is missing from the library.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import com.google.gson.Gson;
import org.junit.jupiter.api.Test;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult.Status;

import lorlerix.analysis.utils.AnalysisMetadata;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.update.GlobalAnalysisResult;

class ResultUpdaterTest {

    // A server reply: library a has CVE-1 with an element and CVE-2 without any; library b is of
    // another language.
    private static final String REPLY = "{\"sha1ToElements\": {"
            + "\"a\": [{\"sha1\": \"a\", \"artifactId\": \"liba\", \"vulnerability\": \"CVE-1\","
            + "         \"elements\": [{\"element\": \"a.Vuln.run()V\", \"id\": 1, \"libraryId\": 2}]},"
            + "        {\"sha1\": \"a\", \"artifactId\": \"liba\", \"vulnerability\": \"CVE-2\"}],"
            + "\"b\": [{\"sha1\": \"b\", \"artifactId\": \"libb\", \"vulnerability\": \"CVE-3\", \"crossLanguage\": true,"
            + "         \"elements\": [{\"element\": \"b.js:run\", \"id\": 3, \"libraryId\": 4}]}]}}";

    @Test
    void serverReplyGivesStatusesWithoutAnalysis() {
        // Gson binds by field name, so the keys in REPLY must match the fields of the reply beans.
        AnalysisVulnerabilityElements reply = new Gson().fromJson(REPLY, AnalysisVulnerabilityElements.class);
        GlobalAnalysisResult globalResult = new GlobalAnalysisResult();
        ResultUpdater updater = new ResultUpdater(new AnalysisMetadata());

        // CVE-1, which has an element, gets no status from update.
        updater.update(reply, globalResult, AnalysisSettings.MODE_UNSET);
        assertEquals(Map.of("a", Map.of("CVE-2", Status.NO_ELEMENTS_IN_DATABASE),
                        "b", Map.of("CVE-3", Status.CROSS_LANGUAGE)),
                globalResult.getSha1ToCveToStatus());

        // The analysis found CVE-1's element missing from the library.
        AnalysisLibVulnerability cve1 = reply.getSha1ToElements().get("a").iterator().next();
        updater.setNoElementsInDatabase(globalResult, cve1);
        assertEquals(Status.NO_ELEMENTS_IN_DATABASE, globalResult.getSha1ToCveToStatus().get("a").get("CVE-1"));
    }
}
