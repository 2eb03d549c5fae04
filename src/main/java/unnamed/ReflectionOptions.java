package unnamed;

/**
 * How far a call graph follows reflection (WALA's reflection options).
 */
public enum ReflectionOptions {
    /**
     * Reflection is not followed.
     */
    NONE(com.ibm.wala.ipa.callgraph.AnalysisOptions.ReflectionOptions.NONE);

    final com.ibm.wala.ipa.callgraph.AnalysisOptions.ReflectionOptions wala;

    ReflectionOptions(com.ibm.wala.ipa.callgraph.AnalysisOptions.ReflectionOptions wala) {
        this.wala = wala;
    }
}
