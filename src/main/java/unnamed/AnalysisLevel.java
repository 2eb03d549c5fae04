package unnamed;

/**
 * How much of a trace the reflection trace building records: every class of the path, or only
 * its ends and the reflection step.
 */
public enum AnalysisLevel {
    PreciseAnalysis(0),
    RoughAnalysis(1);

    public final int code;

    AnalysisLevel(int code) {
        this.code = code;
    }
}
