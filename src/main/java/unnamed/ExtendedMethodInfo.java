package unnamed;

import com.ibm.wala.classLoader.IMethod;
import com.ibm.wala.classLoader.SyntheticMethod;

/**
 * A method the analysis adds to the program: a model of a library or JDK method, or a stub.
 */
public class ExtendedMethodInfo extends MethodInfo {
    private final SyntheticMethod method;

    /**
     * Set for a factory method, whose result depends on where it is called from.
     */
    public boolean factoryMethod;

    ExtendedMethodInfo(ClassInfo declaringClass, SyntheticMethod method) {
        super(declaringClass, method.getName().toString(), method.getDescriptor().toString());
        this.method = method;
        this.factoryMethod = method.isFactoryMethod();
    }

    @Override
    public boolean isExtended() {
        return true;
    }

    @Override
    public boolean isIgnored() {
        return method.isAbstract();
    }

    @Override
    IMethod walaMethod() {
        return method;
    }
}
