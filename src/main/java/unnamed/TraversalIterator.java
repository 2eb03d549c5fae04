package unnamed;

import java.util.Iterator;

/**
 * Goes over the nodes of a traversal reachable from some start nodes.
 */
public interface TraversalIterator<T> extends Iterator<T> {
}
