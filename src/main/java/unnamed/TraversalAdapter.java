package unnamed;

import java.util.Iterator;

/**
 * A traversal that hands every question on to the one it wraps.
 */
public class TraversalAdapter<T> implements Traversal<T> {
    protected final Traversal<T> delegate;

    public TraversalAdapter(final Traversal<T> delegate) {
        this.delegate = delegate;
    }

    @Override
    public Iterator<? extends T> successors(final T node) {
        return delegate.successors(node);
    }
}
