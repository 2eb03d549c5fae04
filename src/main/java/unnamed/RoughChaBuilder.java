package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The rough trace building: finds the same traces as ChaBuilder but records only the application
 * class, the reflection step and the vulnerable class.
 */
public final class RoughChaBuilder extends ChaBuilder {

    public RoughChaBuilder(Map<String, Set<String>> invokeEdges, Map<String, Integer> nodeToId, int nodeLimit, int edgeLimit,
                           ContextFilter contextFilter) {
        super(invokeEdges, nodeToId, nodeLimit, edgeLimit, contextFilter);
    }

    /**
     * For example the path a, b, c, d, e, f with the reflection step c, d, e gives a, c, d, e, f.
     */
    @Override
    protected List<String> toTrace(List<String> head, String callee, List<String> tail) {
        final List<String> trace = new ArrayList<>();
        trace.add(head.get(0));
        if (head.size() > 1) {
            trace.add(head.get(head.size() - 1));
        }
        trace.add(callee);
        trace.add(tail.get(0));
        if (tail.size() > 1) {
            trace.add(tail.get(tail.size() - 1));
        }
        return trace;
    }
}
