package unnamed;

import java.util.Objects;

import com.ibm.wala.types.TypeReference;

/**
 * A type named under a class loader, e.g. "Lcom/x/Y" under the application loader. Equal keys
 * name the same loader and type.
 */
public final class ReferenceKey {
    private final ClassLoaderReference classLoader;
    private final String name;

    private ReferenceKey(ClassLoaderReference classLoader, String name) {
        this.classLoader = classLoader;
        this.name = name;
    }

    /**
     * @param typeName the internal name, e.g. "Lcom/x/Y" (see ClassNameUtil.toTypeName)
     */
    public static ReferenceKey create(ClassLoaderReference classLoader, String typeName) {
        return new ReferenceKey(classLoader, typeName);
    }

    static ReferenceKey of(TypeReference reference) {
        return create(ClassLoaderReference.of(reference.getClassLoader()), reference.getName().toString());
    }

    TypeReference toTypeReference() {
        return TypeReference.findOrCreate(classLoader.reference, name);
    }

    public ClassLoaderReference getClassLoader() {
        return classLoader;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ReferenceKey)) {
            return false;
        }
        final ReferenceKey other = (ReferenceKey) o;
        return classLoader.equals(other.classLoader) && name.equals(other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(classLoader, name);
    }
}
