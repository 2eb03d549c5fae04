/*
 * Serves a ClassHierarchy from a fixed list of classes and a signature-to-method map. Only lookups
 * and iteration work; the subclass, supertype and scope queries throw
 * UnsupportedOperationException, so tests using it must keep away from code that calls them.
 */
package unnamed;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Test helper: a class hierarchy of the given classes, with the methods of the given signatures.
 */
final class MapClassHierarchy implements ClassHierarchy {
    private final List<ClassInfo> classes;
    private final Map<String, MethodInfo> methods;

    MapClassHierarchy(List<ClassInfo> classes, Map<String, MethodInfo> methods) {
        this.classes = classes;
        this.methods = methods;
    }

    @Override
    public ClassInfo lookupClass(ReferenceKey reference) {
        // This is a linear scan in list order: with duplicate references the first one wins, and
        // an unknown reference yields null.
        return classes.stream().filter(type -> type.getReference().equals(reference)).findFirst().orElse(null);
    }

    @Override
    public MethodInfo lookupMethod(String signature) {
        // An unmapped signature gives null.
        return methods.get(signature);
    }

    @Override
    public Iterator<ClassInfo> iterator() {
        return classes.iterator();
    }

    @Override
    public Collection<ClassInfo> getSubclasses(ReferenceKey reference) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<ClassInfo> getDirectSupertypes(ClassInfo classInfo) {
        throw new UnsupportedOperationException();
    }

    @Override
    public AnalysisScope getScope() {
        throw new UnsupportedOperationException();
    }
}
