package unnamed;

import java.util.Iterator;

/**
 * A TraversalAdapter of a traversal that lists its nodes, which lists them too.
 */
public class IterableTraversalAdapter<T> extends TraversalAdapter<T> implements TraversalIterable<T> {

    public IterableTraversalAdapter(final TraversalIterable<T> delegate) {
        super(delegate);
    }

    @Override
    public Iterator<T> iterator() {
        return ((TraversalIterable<T>) delegate).iterator();
    }
}
