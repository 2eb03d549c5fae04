package unnamed;

/**
 * The kind of analysis; a higher level adds to the ones below it. ReflectionAnalysis adds the
 * traces through java.lang.reflect to those of the call graph.
 */
public enum AnalysisType {
    CallGraphAnalysis(1),
    ReflectionAnalysis(2);

    public final int level;

    AnalysisType(int level) {
        this.level = level;
    }
}
