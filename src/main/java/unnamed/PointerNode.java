package unnamed;

/**
 * Every object of a class as one node.
 */
public class PointerNode implements Filter {
    private final ClassInfo classInfo;

    public PointerNode(final ClassInfo classInfo) {
        this.classInfo = classInfo;
    }

    @Override
    public ClassInfo getClassInfo() {
        return classInfo;
    }
}
