package lorlerix.analysis.utils;

import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashSet;
import java.util.Set;

import lorlerix.via.api.vulnerability.mapping.CVE;

/**
 * Facts about one run, written to metadata.json: the application, the analysis mode, how long the
 * scan and the server query took, the CVEs found without any invoked trace (green shields) and the
 * call graph algorithm. The instants are only for timing and are not written (see MetadataAdapter).
 */
public class AnalysisMetadata {

    private String appPath;
    private String mode;
    private Instant scanStart;
    private Instant elementsQueryStart;
    private double totalScanSeconds;
    private double elementsQuerySeconds;
    private int greenShieldCount;
    private final Set<CVE> greenShieldCves = new LinkedHashSet<>();
    private PreciseAlgorithm preciseAlgorithm;

    public void setAppPath(String appPath) {
        this.appPath = appPath;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void startScan() {
        scanStart = Instant.now();
    }

    public void endScan() {
        totalScanSeconds = secondsSince(scanStart);
    }

    public void startElementsQuery() {
        elementsQueryStart = Instant.now();
    }

    public void endElementsQuery() {
        elementsQuerySeconds = secondsSince(elementsQueryStart);
    }

    /**
     * 0 until endScan.
     */
    public double getTotalScanSeconds() {
        return totalScanSeconds;
    }

    /**
     * Counts one green shield; the CVE is recorded once.
     */
    public void incrementGreenShield(CVE cve) {
        greenShieldCount++;
        greenShieldCves.add(cve);
    }

    public void setPreciseAlgorithm(PreciseAlgorithm preciseAlgorithm) {
        this.preciseAlgorithm = preciseAlgorithm;
    }

    private static double secondsSince(Instant start) {
        return Duration.between(start, Instant.now()).toMillis() / 1000.0;
    }
}
