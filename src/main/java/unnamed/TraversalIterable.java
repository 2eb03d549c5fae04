package unnamed;

/**
 * A traversal that can also list all of its nodes.
 */
public interface TraversalIterable<T> extends Traversal<T>, Iterable<T> {
}
