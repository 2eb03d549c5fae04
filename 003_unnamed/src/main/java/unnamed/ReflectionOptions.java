package unnamed;

/**
 * How far a call graph follows reflection (WALA's reflection options).
 */
public enum ReflectionOptions {
    /**
     * Reflective calls and class name strings are followed.
     */
    FULL(com.ibm.wala.ipa.callgraph.AnalysisOptions.ReflectionOptions.FULL),
    /**
     * Reflection is not followed.
     */
    NONE(com.ibm.wala.ipa.callgraph.AnalysisOptions.ReflectionOptions.NONE);

    final com.ibm.wala.ipa.callgraph.AnalysisOptions.ReflectionOptions wala;

    ReflectionOptions(com.ibm.wala.ipa.callgraph.AnalysisOptions.ReflectionOptions wala) {
        this.wala = wala;
    }
}
