package unnamed;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

/**
 * The trace building's filter over a class hierarchy: the classes of the application and its
 * libraries are included, the classes of the Java runtime (the primordial loader) excluded.
 * Names are compared after the normalizer, so "a/b/C" and "a.b.C" name the same class.
 */
public final class CallGraphStrategy implements ContextFilter {
    private final Set<String> included = new HashSet<>();
    private final Set<String> excluded = new HashSet<>();
    private final Function<String, String> normalizer;

    public CallGraphStrategy(ClassHierarchy classHierarchy, Function<String, String> normalizer) {
        this.normalizer = normalizer;
        for (ClassInfo classInfo : classHierarchy) {
            // Internal names start with "L", e.g. "Lcom/x/Y".
            final String name = normalizer.apply(classInfo.getName().toString().substring(1));
            if (classInfo.getClassLoader().getName().equals(ClassLoaderReference.Primordial.name)) {
                excluded.add(name);
            } else {
                included.add(name);
            }
        }
    }

    @Override
    public boolean isExcluded(String name) {
        return excluded.contains(normalizer.apply(name));
    }

    @Override
    public boolean isIncluded(String name) {
        return included.contains(normalizer.apply(name));
    }
}
