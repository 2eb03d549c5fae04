package unnamed;

import com.ibm.wala.classLoader.IClass;
import com.ibm.wala.classLoader.IMethod;

/**
 * A method of a class file in a class hierarchy.
 */
public class MethodDetailsHolder extends MethodInfo {
    private final IClass klass;
    private final com.ibm.wala.types.Selector selector;

    /**
     * WALA's method; dropped by GraphUtils.trimCaches and looked up again in its class when next
     * needed.
     */
    public Object cache;

    MethodDetailsHolder(ClassInfo declaringClass, IMethod method) {
        super(declaringClass, method.getName().toString(), method.getDescriptor().toString());
        this.klass = method.getDeclaringClass();
        this.selector = method.getSelector();
        this.cache = method;
    }

    @Override
    IMethod walaMethod() {
        if (cache == null) {
            cache = klass.getMethod(selector);
        }
        return (IMethod) cache;
    }

    /**
     * Abstract methods have no code.
     */
    @Override
    public boolean isIgnored() {
        return walaMethod().isAbstract();
    }
}
