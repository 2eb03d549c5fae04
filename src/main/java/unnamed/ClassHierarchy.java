package unnamed;

import java.util.Collection;

/**
 * The classes of an analysis scope and their subtype relations; iterating gives every class.
 */
public interface ClassHierarchy extends Iterable<ClassInfo> {

    /**
     * The class of the reference, or null when the hierarchy has none. A class is found under its
     * own loader and under the loaders below it: the application loader finds library and JDK
     * classes too.
     */
    ClassInfo lookupClass(ReferenceKey reference);

    /**
     * All classes below the type, direct or not (the implementations of an interface); empty for a
     * type the hierarchy does not have.
     */
    Collection<ClassInfo> getSubclasses(ReferenceKey reference);

    /**
     * The superclass (none for java.lang.Object and interfaces) and the interfaces the class names.
     */
    Collection<ClassInfo> getDirectSupertypes(ClassInfo classInfo);

    AnalysisScope getScope();

    /**
     * The method of a signature such as "lib.Vuln.run(I)V" (see MethodInfo.getSignature), looked up
     * in its class and the classes above it; null when there is none.
     */
    MethodInfo lookupMethod(String signature);
}
