package unnamed;

/**
 * A class loader of the analysis scope, named as WALA names it: "Primordial" (the JDK),
 * "Extension" (the libraries) or "Application". Two references are equal when their names are.
 */
public final class ClassLoaderReference {

    public static final ClassLoaderReference Primordial =
            new ClassLoaderReference(com.ibm.wala.types.ClassLoaderReference.Primordial);

    public static final ClassLoaderReference APPLICATION =
            new ClassLoaderReference(com.ibm.wala.types.ClassLoaderReference.Application);

    /**
     * The loader a name is looked up under when its origin is not known: the application loader,
     * which also finds the classes of its parents (the libraries and the JDK).
     */
    public static final ClassLoaderReference DEFAULT = APPLICATION;

    public final String name;

    final com.ibm.wala.types.ClassLoaderReference reference;

    private ClassLoaderReference(com.ibm.wala.types.ClassLoaderReference reference) {
        this.reference = reference;
        this.name = reference.getName().toString();
    }

    static ClassLoaderReference of(com.ibm.wala.types.ClassLoaderReference reference) {
        if (reference.equals(Primordial.reference)) {
            return Primordial;
        }
        if (reference.equals(APPLICATION.reference)) {
            return APPLICATION;
        }
        return new ClassLoaderReference(reference);
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ClassLoaderReference && ((ClassLoaderReference) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
