package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * The options of a call graph analysis over a scope, from its entry points.
 */
public class AnalysisOptions {
    private final AnalysisScope scope;
    private final Iterable<Entrypoint> entrypoints;
    private com.ibm.wala.ipa.callgraph.AnalysisOptions wala;

    public ReflectionOptions reflectionOptions;

    /**
     * Whether the class initializers of the classes the program uses are analyzed too.
     */
    public boolean handleStaticInit;

    /**
     * How the context selectors are put together (GraphUtils.buildPipeline).
     */
    public final Settings settings = new Settings();

    /**
     * The class allocated at a program point of a call site (DefaultNodeFactory).
     */
    public InfoTable infoTable;

    /**
     * Whether allocations whose length is the constant 0 get nodes of their own (DefaultNodeFactory).
     */
    public boolean useBoundNodes;

    /**
     * Whether a pointer node keeps the value it stands for (DefaultNodeFactory).
     */
    public boolean objectNodes;

    public AnalysisOptions(AnalysisScope scope, Iterable<Entrypoint> entrypoints) {
        this.scope = scope;
        this.entrypoints = entrypoints;
    }

    /**
     * WALA's options with these values, made on the first call; the builder and the build that
     * follows share them.
     */
    com.ibm.wala.ipa.callgraph.AnalysisOptions wala() {
        if (wala == null) {
            final List<com.ibm.wala.ipa.callgraph.Entrypoint> walaEntrypoints = new ArrayList<>();
            entrypoints.forEach(entrypoint -> walaEntrypoints.add(entrypoint.toWala()));
            wala = new com.ibm.wala.ipa.callgraph.AnalysisOptions(scope.wala, walaEntrypoints);
            wala.setReflectionOptions(reflectionOptions.wala);
            wala.setHandleStaticInit(handleStaticInit);
        }
        return wala;
    }

    public static final class Settings {
        /**
         * The depth the limit selector allows; zero or below leaves it out.
         */
        public int maxDepth;
        public boolean skipTypeSelection;
        public boolean skipSummary;
    }

    @FunctionalInterface
    public interface InfoTable {
        ClassInfo lookup(CallSite site, ProgramPoint point);
    }
}
