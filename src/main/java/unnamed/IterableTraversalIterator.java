package unnamed;

import java.util.Iterator;

/**
 * A TraversalIteratorImpl over a traversal that lists its nodes.
 */
public class IterableTraversalIterator<T> extends TraversalIteratorImpl<T> {

    public IterableTraversalIterator(final TraversalIterable<T> traversal, final Iterator<? extends T> starts) {
        super(traversal, starts);
    }
}
