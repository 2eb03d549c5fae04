package unnamed;

import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;

import com.ibm.wala.classLoader.IClass;
import com.ibm.wala.classLoader.ShrikeClass;

/**
 * A class as WALA loaded it into a class hierarchy.
 */
public class ClassDetail extends ClassInfo {
    final IClass klass;
    private final ClassHierarchyImpl hierarchy;
    /**
     * The wrappers made so far of the methods the class declares.
     */
    final Collection<MethodInfo> declaredMethods = new ConcurrentLinkedQueue<>();

    ClassDetail(IClass klass, ClassHierarchyImpl hierarchy) {
        super(ReferenceKey.of(klass.getReference()));
        this.klass = klass;
        this.hierarchy = hierarchy;
    }

    @Override
    public Collection<MethodInfo> getMethods() {
        return klass.getAllMethods().stream().map(hierarchy::methodOf).collect(Collectors.toList());
    }

    @Override
    public boolean isInterface() {
        return klass.isInterface();
    }

    @Override
    public boolean isAbstract() {
        return klass.isAbstract();
    }

    @Override
    public boolean hasKnownValue() {
        return klass.isArrayClass();
    }

    /**
     * Drops what is kept of the class file in memory (WALA reads it again when needed) and the
     * details held by the methods the class declares.
     */
    public void clearCaches() {
        if (klass instanceof ShrikeClass) {
            ((ShrikeClass) klass).clearSoftCaches();
        }
        for (MethodInfo method : declaredMethods) {
            if (method instanceof MethodDetailsHolder) {
                ((MethodDetailsHolder) method).cache = null;
            }
        }
    }
}
