package unnamed;

/**
 * A traversal of indexed nodes: the successors of a node are its outgoing nodes, in order.
 */
public interface NodeIndex<I, T extends IndexedNode<I>> extends Traversal<T> {
}
