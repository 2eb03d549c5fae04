package unnamed;

import com.ibm.wala.util.WalaException;
import com.ibm.wala.util.viz.DotUtil;

public final class DotGraphUtil {

    private DotGraphUtil() {
    }

    /**
     * The call graph in DOT (WALA's rendering): a line per node and a line per call edge, a node
     * named by WALA's text for it, which gives its class loader, e.g.
     * "Node: &lt; Application, Lapp/Main, main([Ljava/lang/String;)V &gt; Context: Everywhere".
     */
    public static StringBuilder toDotGraph(CallGraph callGraph, String title) throws WalaException {
        return DotUtil.dotOutput(callGraph.wala(), null, title);
    }
}
