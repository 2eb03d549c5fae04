/*
 * Fills an AnalysisMetadata through its scan and query timers, green-shield counters and
 * algorithm. It then writes the metadata through ViaLogger with MetadataAdapter and reads back the
 * metadata.json in the data folder beside the log file.
 */
package lorlerix.analysis.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import lorlerix.via.api.vulnerability.mapping.CVE;
import unnamed.MetadataAdapter;

class AnalysisMetadataTest {

    @Test
    void metadataIsWrittenToMetadataJson() throws Exception {
        AnalysisMetadata metadata = new AnalysisMetadata();
        metadata.setAppPath("/apps/app.jar");
        metadata.startScan();
        metadata.startElementsQuery();
        // The 20 ms pauses make the query last at least 0.02 s and the scan at least 0.02 s longer
        // than the query, which the assert below checks.
        Thread.sleep(20);
        metadata.endElementsQuery();
        // Two elements of one CVE detected for the first time, one of another.
        metadata.incrementGreenShield(new CVE("CVE-1", "s1"));
        metadata.incrementGreenShield(new CVE("CVE-1", "s1"));
        metadata.incrementGreenShield(new CVE("CVE-2", "s1"));
        metadata.setPreciseAlgorithm(PreciseAlgorithm.ZERO_ONE_CFA);
        Thread.sleep(20);
        metadata.endScan();

        ViaLogger logger = ViaLogger.getInstance();
        logger.logToFile(metadata, "metadata.json", new MetadataAdapter());
        // logToFile writes into the DATA folder next to the log file.
        Path file = logger.getFilename().toAbsolutePath().getParent().resolve(ViaLogger.DATA).resolve("metadata.json");
        JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        Files.delete(file);

        assertEquals("/apps/app.jar", json.get("appPath").getAsString());
        double scanSeconds = json.get("totalScanSeconds").getAsDouble();
        double querySeconds = json.get("elementsQuerySeconds").getAsDouble();
        assertEquals(metadata.getTotalScanSeconds(), scanSeconds);
        assertTrue(querySeconds >= 0.02 && scanSeconds >= querySeconds + 0.02, json.toString());
        // Three increments give a count of 3, but CVE-1 is listed only once, so the list holds 2.
        assertEquals(3, json.get("greenShieldCount").getAsInt());
        assertEquals(2, json.getAsJsonArray("greenShieldCves").size());
        assertEquals("ZERO_ONE_CFA", json.get("preciseAlgorithm").getAsString());
        // Start timestamps are left out of the JSON; only the durations are written.
        assertFalse(json.has("scanStart") || json.has("elementsQueryStart"), json.toString());
    }
}
