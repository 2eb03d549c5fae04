package unnamed;

/**
 * Runs an outside analysis tool on one target with the given class path.
 */
public interface AnalysisRunner {

    AnalysisResult analyze(String target, String classPath);
}
