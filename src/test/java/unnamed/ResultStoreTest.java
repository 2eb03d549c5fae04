package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult.Status;

import lorlerix.via.api.vulnerability.update.GlobalAnalysisResult;

class ResultStoreTest {

    @Test
    void updateStatusKeepsAFailure() {
        GlobalAnalysisResult globalResult = new GlobalAnalysisResult();
        ResultStore.updateStatus("s1", Status.SUCCESS, "CVE-1", globalResult);
        ResultStore.updateStatus("s1", Status.NO_ELEMENTS_IN_DATABASE, "CVE-1", globalResult);
        ResultStore.updateStatus("s1", Status.FAILURE, "CVE-2", globalResult);
        ResultStore.updateStatus("s1", Status.NO_ELEMENTS_IN_DATABASE, "CVE-2", globalResult);
        ResultStore.updateStatus("s2", Status.CROSS_LANGUAGE, "CVE-1", globalResult);

        assertEquals(Map.of("s1", Map.of("CVE-1", Status.NO_ELEMENTS_IN_DATABASE, "CVE-2", Status.FAILURE),
                        "s2", Map.of("CVE-1", Status.CROSS_LANGUAGE)),
                globalResult.getSha1ToCveToStatus());
    }

    @Test
    void readTypeNamesOfTheExporter(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("fullTypeNames.json");
        Files.writeString(file, "{\"App.dll\": [{\"key\": \"Ns.Foo.Run\", \"value\": \"Ns.Foo.Run.d__3\"},"
                + " {\"key\": \"Ns.Bar\", \"value\": \"Ns.Bar\"}]}");

        Map<String, List<TypeEntry<String>>> typeNames = ResultStore.readTypeNames(file.toString());
        List<TypeEntry<String>> entries = typeNames.get("App.dll");
        assertEquals(2, entries.size());
        assertEquals("Ns.Foo.Run", entries.get(0).key);
        assertEquals("Ns.Foo.Run.d__3", entries.get(0).getValue());
    }
}
