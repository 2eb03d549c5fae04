package unnamed;

/**
 * One object of a class, told apart by its value.
 */
public class ObjectPointerNode<T> extends PointerNode {
    public final T value;

    public ObjectPointerNode(final T value, final ClassInfo classInfo) {
        super(classInfo);
        this.value = value;
    }
}
