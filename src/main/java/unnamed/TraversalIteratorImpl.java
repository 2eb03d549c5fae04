package unnamed;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Depth first from each start node in turn, giving each node once, when first seen: a node comes
 * before the nodes that follow it, and those in the order the traversal gives them.
 */
public class TraversalIteratorImpl<T> implements TraversalIterator<T> {
    private final Traversal<T> traversal;
    private final Iterator<? extends T> starts;
    private final Set<T> seen = new HashSet<>();
    private final Deque<Iterator<? extends T>> pending = new ArrayDeque<>();
    private T next;
    private boolean hasNext;

    public TraversalIteratorImpl(final Traversal<T> traversal, final Iterator<? extends T> starts) {
        this.traversal = traversal;
        this.starts = starts;
    }

    @Override
    public boolean hasNext() {
        while (!hasNext) {
            final Iterator<? extends T> source = pending.isEmpty() ? starts : pending.peek();
            if (!source.hasNext()) {
                if (pending.isEmpty()) {
                    return false;
                }
                pending.pop();
            } else {
                final T node = source.next();
                if (seen.add(node)) {
                    next = node;
                    hasNext = true;
                    pending.push(traversal.successors(node));
                }
            }
        }
        return true;
    }

    @Override
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        hasNext = false;
        return next;
    }
}
