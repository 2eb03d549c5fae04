package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;

import lorlerix.via.api.vulnerability.update.GlobalAnalysisResult;

/**
 * Reads and writes analysis results.
 */
public final class ResultStore {

    private ResultStore() {
    }

    /**
     * Sets the status of a library's CVE. A FAILURE stays: nothing later makes a failed analysis
     * good.
     */
    public static void updateStatus(String sha1, VulnerabilityAnalysisResult.Status status, String cve, GlobalAnalysisResult globalResult) {
        globalResult.getSha1ToCveToStatus().computeIfAbsent(sha1, key -> new HashMap<>())
                .merge(cve, status, (current, next) -> current == VulnerabilityAnalysisResult.Status.FAILURE ? current : next);
    }

    /**
     * Reads the full type names the .NET type exporter writes (fullTypeNames.json): a JSON object
     * of names, each with its list of {"key": ..., "value": ...} entries.
     */
    public static Map<String, List<TypeEntry<String>>> readTypeNames(String path) throws IOException {
        Type type = new TypeToken<Map<String, List<TypeEntry<String>>>>() { }.getType();
        try (Reader reader = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, type);
        }
    }
}
