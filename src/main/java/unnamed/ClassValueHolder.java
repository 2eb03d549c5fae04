package unnamed;

import java.util.Objects;

/**
 * A class as a context value. Two holders of the same class are equal.
 */
public final class ClassValueHolder implements ContextValue {
    public final ClassInfo classInfo;

    public ClassValueHolder(final ClassInfo classInfo) {
        this.classInfo = classInfo;
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof ClassValueHolder && Objects.equals(this.classInfo, ((ClassValueHolder) other).classInfo);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.classInfo);
    }
}
