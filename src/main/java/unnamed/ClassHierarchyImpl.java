/*
 * Wraps a WALA class hierarchy built from a scope and its loaders, and answers lookups by turning
 * ReferenceKeys into WALA type references and WALA classes and methods back into wrappers. The
 * caller's classes map and the methods map keep one wrapper per WALA object, so repeated lookups
 * give the same instance. methodOf also records each new method wrapper in its owner's
 * declaredMethods, which ClassDetail.clearCaches walks. The constructor empties WALA's warnings
 * before building and registers the hierarchy in GraphUtils.nodesRef after.
 */
package unnamed;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import com.ibm.wala.classLoader.BytecodeClass;
import com.ibm.wala.classLoader.IClass;
import com.ibm.wala.classLoader.IMethod;
import com.ibm.wala.classLoader.SyntheticMethod;
import com.ibm.wala.core.util.warnings.Warnings;
import com.ibm.wala.ipa.cha.ClassHierarchyFactory;
import com.ibm.wala.ipa.cha.IClassHierarchy;

/**
 * WALA's class hierarchy of a scope. Building it registers it in GraphUtils.nodesRef, so
 * GraphUtils.trimCaches can clear its caches when memory runs short.
 */
public class ClassHierarchyImpl implements ClassHierarchy {
    private final AnalysisScope scope;
    private final IClassHierarchy hierarchy;
    /**
     * Passed in, so hierarchies given the same map share class wrappers.
     */
    private final ConcurrentHashMap<IClass, ClassInfo> classes;
    private final ConcurrentHashMap<IMethod, MethodInfo> methods = new ConcurrentHashMap<>();

    /**
     * Loads the classes of the scope. A class whose superclass or interface is missing is left out,
     * with a warning that ChaWarnings then gives.
     *
     * @param store   the class loaders to use
     * @param classes the wrappers of WALA's classes, filled as classes are asked for
     */
    public ClassHierarchyImpl(AnalysisScope scope, ContextStore store, ConcurrentHashMap<IClass, ClassInfo> classes)
            throws ClassHierarchyException {
        this.scope = scope;
        this.classes = classes;
        // WALA collects warnings in one global set: emptied so that it holds those of this build.
        Warnings.clear();
        try {
            // A WALA failure is rethrown as this package's exception, with its message and cause
            // kept.
            this.hierarchy = ClassHierarchyFactory.make(scope.wala, store.loadersOf(scope));
        } catch (com.ibm.wala.ipa.cha.ClassHierarchyException e) {
            throw new ClassHierarchyException(e.getMessage(), e);
        }
        // Only reached when the build succeeded, so a failed build leaves the earlier registration
        // in place; the weak reference keeps the hierarchy collectable.
        GraphUtils.nodesRef = new WeakReference<>(this);
    }

    @Override
    public ClassInfo lookupClass(ReferenceKey reference) {
        final IClass klass = hierarchy.lookupClass(reference.toTypeReference());
        return klass == null ? null : classOf(klass);
    }

    @Override
    public Collection<ClassInfo> getSubclasses(ReferenceKey reference) {
        final IClass klass = hierarchy.lookupClass(reference.toTypeReference());
        if (klass == null) {
            return Collections.emptyList();
        }
        // Interfaces are answered by their implementors; classes by WALA's computeSubClasses.
        final Collection<IClass> below = klass.isInterface()
                ? hierarchy.getImplementors(klass.getReference())
                : hierarchy.computeSubClasses(klass.getReference());
        // The filter drops the class itself, which computeSubClasses includes.
        return below.stream()
                .filter(subclass -> !subclass.equals(klass))
                .map(this::classOf)
                .collect(Collectors.toList());
    }

    @Override
    public Collection<ClassInfo> getDirectSupertypes(ClassInfo classInfo) {
        final IClass klass = hierarchy.lookupClass(classInfo.getReference().toTypeReference());
        final List<ClassInfo> supertypes = new ArrayList<>();
        if (klass != null) {
            if (klass.getSuperclass() != null) {
                supertypes.add(classOf(klass.getSuperclass()));
            }
            klass.getDirectInterfaces().forEach(type -> supertypes.add(classOf(type)));
        }
        return supertypes;
    }

    @Override
    public AnalysisScope getScope() {
        return scope;
    }

    @Override
    public MethodInfo lookupMethod(String signature) {
        // For "lib.Vuln.run(I)V", '(' is at 12 and the last '.' before it at 8, giving class
        // "lib.Vuln" and selector "run(I)V". With no '(' or no dot before it, dot is -1 and null
        // is returned.
        final int parameters = signature.indexOf('(');
        final int dot = parameters < 0 ? -1 : signature.lastIndexOf('.', parameters);
        if (dot < 0) {
            return null;
        }
        // The owner is looked up under the default (application) loader, which also finds library
        // and JDK classes.
        final ClassInfo owner = lookupClass(ReferenceKey.create(ClassLoaderReference.DEFAULT,
                ClassNameUtil.toTypeName(signature.substring(0, dot))));
        if (owner == null) {
            return null;
        }
        // The selector holds both name and descriptor, so overloads are told apart.
        final IMethod method = ((ClassDetail) owner).klass.getMethod(com.ibm.wala.types.Selector.make(signature.substring(dot + 1)));
        return method == null ? null : methodOf(method);
    }

    @Override
    public Iterator<ClassInfo> iterator() {
        final Iterator<IClass> walaClasses = hierarchy.iterator();
        return new Iterator<ClassInfo>() {
            @Override
            public boolean hasNext() {
                return walaClasses.hasNext();
            }

            @Override
            public ClassInfo next() {
                return classOf(walaClasses.next());
            }
        };
    }

    IClassHierarchy wala() {
        return hierarchy;
    }

    /**
     * One wrapper per WALA class, so wrappers can be compared and kept in sets.
     */
    ClassInfo classOf(IClass klass) {
        // computeIfAbsent makes at most one wrapper per class even with concurrent callers;
        // bytecode classes get ModuleClassInfo, the rest ClassDetail.
        return classes.computeIfAbsent(klass, type -> type instanceof BytecodeClass
                ? new ModuleClassInfo((BytecodeClass<?>) type, this)
                : new ClassDetail(type, this));
    }

    MethodInfo methodOf(IMethod method) {
        // The owner wrapper is got first, so it exists before the method wrapper is added to it.
        final ClassDetail owner = (ClassDetail) classOf(method.getDeclaringClass());
        return methods.computeIfAbsent(method, m -> {
            final MethodInfo info = m instanceof SyntheticMethod
                    ? new ExtendedMethodInfo(owner, (SyntheticMethod) m)
                    : new MethodDetailsHolder(owner, m);
            // Runs only when a wrapper is first made, so each method is added to declaredMethods
            // once.
            owner.declaredMethods.add(info);
            return info;
        });
    }
}
