package unnamed;

public final class BuilderFactory {

    private BuilderFactory() {
    }

    /**
     * WALA's 0-1-CFA builder (see ZeroOneCfaBuilder) for the options, keeping what it computes in
     * the selector.
     */
    public static CallGraphBuilder makeBuilder(AnalysisOptions options, DefaultSelector selector, ClassHierarchy cha, AnalysisScope scope) {
        return new ZeroOneCfaBuilder(options, selector, (ClassHierarchyImpl) cha, scope);
    }
}
