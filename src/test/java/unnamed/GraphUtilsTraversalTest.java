/*
 * Tests GraphUtils' pipeline builder against a table of option combinations. It also covers the
 * depth-first traversals over a small fixed graph, the adapters that wrap traversals, and indexOf
 * over a node's successors. shape renders a pipeline as a parenthesized tree, so each expected
 * nesting is a single string.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.google.common.collect.Lists;

/**
 * GraphUtils' selector pipeline, traversals and successor index.
 */
class GraphUtilsTraversalTest {

    /** The pipeline's nesting, each step by its class name without "Selector". */
    private static String shape(PipelineSelector selector) {
        // Recurses into both halves of a composite. Example: a composite of LimitSelector and
        // BaseSelector renders as "(Limit Base)".
        if (selector instanceof CompositeSelector) {
            CompositeSelector composite = (CompositeSelector) selector;
            return "(" + shape(composite.first) + " " + shape(composite.second) + ")";
        }
        return selector.getClass().getSimpleName().replace("Selector", "");
    }

    @Test
    void buildPipelineNestsTheEnabledStepsInOrder() {
        // In the table, maxDepth 0 or -1 adds no Limit step, while 1 or 3 wraps Base in Limit.
        // skipTypeSelection false adds Noop over a Reflection/Scope pair, and skipSummary false
        // adds Exception over Thread. Cache is outermost only in the rows where both flags are
        // false.
        Object[][] cases = { // maxDepth, skipTypeSelection, skipSummary, pipeline
            {0, true, true, "Base"},
            {3, true, true, "(Limit Base)"},
            {0, false, true, "(Noop ((Reflection Scope) Base))"},
            {0, true, false, "(Exception (Thread Base))"},
            {-1, false, false, "(Cache (Exception (Thread (Noop ((Reflection Scope) Base)))))"},
            {3, false, true, "(Noop ((Reflection Scope) (Limit Base)))"},
            {3, true, false, "(Exception (Thread (Limit Base)))"},
            {1, false, false, "(Cache (Exception (Thread (Noop ((Reflection Scope) (Limit Base))))))"},
        };
        // One cache is passed to every case.
        ContextCache cache = new ContextCache();
        for (Object[] c : cases) {
            // Fresh options per row, so settings from one case never reach the next.
            AnalysisOptions options = new AnalysisOptions(null, List.of());
            options.settings.maxDepth = (Integer) c[0];
            options.settings.skipTypeSelection = (Boolean) c[1];
            options.settings.skipSummary = (Boolean) c[2];
            PipelineSelector pipeline = GraphUtils.buildPipeline(null, options, cache);
            // The supplier prints the failing row only when the shapes differ.
            assertEquals(c[3], shape(pipeline), () -> List.of(c).toString());
        }
        // Null options are rejected.
        assertThrows(IllegalArgumentException.class, () -> GraphUtils.buildPipeline(null, null, cache));
    }

    // a -> b, c;  b -> d, a;  c -> d;  e -> c
    private static final Map<String, List<String>> EDGES = Map.of(
            "a", List.of("b", "c"), "b", List.of("d", "a"), "c", List.of("d"), "e", List.of("c"));
    /**
     * getOrDefault gives d, which has no entry, an empty successor list instead of null.
     */
    private static final Traversal<String> TRAVERSAL = node -> EDGES.getOrDefault(node, List.of()).iterator();
    /**
     * The same successors, plus iteration over all five nodes. Being iterable is what makes
     * iterate and wrapCollection choose different classes.
     */
    private static final TraversalIterable<String> ITERABLE = new TraversalIterable<String>() {
        @Override
        public Iterator<String> successors(String node) {
            return EDGES.getOrDefault(node, List.of()).iterator();
        }

        @Override
        public Iterator<String> iterator() {
            return List.of("a", "b", "c", "d", "e").iterator();
        }
    };

    @Test
    void collectAllAndIterateGiveReachableNodesOnceInFirstSeenOrder() {
        // Depth first: d (through b) comes before c; nodes seen again are not given again.
        assertEquals(List.of("e", "c", "d", "a", "b"), new ArrayList<>(GraphUtils.collectAll(TRAVERSAL, List.of("e", "c", "a"))));
        assertThrows(IllegalArgumentException.class, () -> GraphUtils.collectAll(TRAVERSAL, null));

        // A plain traversal gets TraversalIteratorImpl, and an iterable one gets
        // IterableTraversalIterator.
        assertInstanceOf(TraversalIteratorImpl.class, GraphUtils.iterate(TRAVERSAL, List.of("c").iterator()));
        assertInstanceOf(IterableTraversalIterator.class, GraphUtils.iterate(ITERABLE, List.of("b").iterator()));
        assertThrows(IllegalArgumentException.class, () -> GraphUtils.iterate(TRAVERSAL, null));
    }

    @Test
    void wrapKeepsTheTraversalAndPicksTheAdapterByKind() {
        // The wrapper still iterates the five nodes in their original order.
        TraversalIterable<String> wrapped = GraphUtils.wrapIterable(ITERABLE);
        assertInstanceOf(IterableTraversalAdapter.class, wrapped);
        assertEquals(List.of("a", "b", "c", "d", "e"), Lists.newArrayList(wrapped));

        Traversal<String> adapted = GraphUtils.wrapCollection(TRAVERSAL);
        // Compares exact classes, so a plain traversal must get TraversalAdapter itself and not an
        // iterable adapter.
        assertEquals(TraversalAdapter.class, adapted.getClass());
        // From a: a, then b, then b's d, then a's c; b's a and c's d are already seen.
        assertEquals(List.of("a", "b", "d", "c"), new ArrayList<>(GraphUtils.collectAll(adapted, List.of("a"))));
        // An iterable traversal stays one.
        assertInstanceOf(IterableTraversalAdapter.class, GraphUtils.wrapCollection(ITERABLE));
    }

    @Test
    void indexOfFindsTheCalleeAmongTheCallersSuccessorsByIdentity() {
        // The nodes differ only in their last argument.
        IndexedNode<Integer> caller = new IndexedNode<>(null, null, null, 0);
        IndexedNode<Integer> a = new IndexedNode<>(null, null, null, 1);
        IndexedNode<Integer> b = new IndexedNode<>(null, null, null, 2);
        NodeIndex<Integer, IndexedNode<Integer>> outgoing =
                node -> node == caller ? List.of(a, b).iterator() : List.<IndexedNode<Integer>>of().iterator();
        // b is the second successor of caller, so its zero-based index is 1.
        assertEquals(1, GraphUtils.indexOf(outgoing, caller, b));
        // A new node equal in content to b is still a different object, so it is not found and a
        // GraphException follows.
        assertThrows(GraphException.class, () -> GraphUtils.indexOf(outgoing, caller, new IndexedNode<>(null, null, null, 2)));
    }
}
