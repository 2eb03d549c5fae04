package unnamed;

import com.ibm.wala.util.CancelException;

public abstract class CallGraphBuilder {

    /**
     * Builds the call graph of the options' entry points.
     */
    public abstract CallGraph makeCallGraph(AnalysisOptions options) throws CancelException;
}
