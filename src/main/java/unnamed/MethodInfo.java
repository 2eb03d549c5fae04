package unnamed;

import com.ibm.wala.classLoader.IMethod;

/**
 * A method: its declaring class, name and descriptor, e.g. "run" and "(I)V".
 */
public class MethodInfo {
    private final ClassInfo declaringClass;
    private final String name;
    private final String descriptor;

    public MethodInfo(ClassInfo declaringClass, String name, String descriptor) {
        this.declaringClass = declaringClass;
        this.name = name;
        this.descriptor = descriptor;
    }

    public ClassInfo getClassInfo() {
        return declaringClass;
    }

    public ReferenceKey getDeclaringType() {
        return declaringClass.getReference();
    }

    /**
     * The dotted class name, the method name and the descriptor, e.g. "lib.Vuln.run(I)V" (WALA's
     * form of a method signature).
     */
    public String getSignature() {
        final String typeName = declaringClass.getName();
        final String className = typeName.startsWith("L") ? typeName.substring(1).replace('/', '.') : typeName;
        return className + "." + name + descriptor;
    }

    /**
     * True when the declaring class is not the application's: a library or JDK class.
     */
    public boolean isLibraryMethod() {
        return !declaringClass.getClassLoader().equals(ClassLoaderReference.APPLICATION);
    }

    /**
     * True for a method without code to analyze.
     */
    public boolean isIgnored() {
        return false;
    }

    /**
     * True for a method the analysis adds to the program (a model or stub), not one of its class
     * files.
     */
    public boolean isExtended() {
        return false;
    }

    /**
     * WALA's method, for a method of a class hierarchy; null otherwise.
     */
    IMethod walaMethod() {
        return null;
    }
}
