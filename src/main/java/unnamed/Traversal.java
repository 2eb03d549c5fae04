package unnamed;

import java.util.Iterator;

/**
 * Nodes linked to the nodes that follow them.
 */
public interface Traversal<T> {

    /**
     * The nodes that follow node, in order.
     */
    Iterator<? extends T> successors(T node);
}
