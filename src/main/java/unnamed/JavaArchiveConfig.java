package unnamed;

/**
 * Marks a configuration as one for the analysis of Java archives (jar, war, ear); JavaArchiveAnalyzer
 * accepts only a configuration carrying one.
 */
public final class JavaArchiveConfig {
}
