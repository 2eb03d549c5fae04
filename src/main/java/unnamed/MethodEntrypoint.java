package unnamed;

import com.ibm.wala.ipa.callgraph.impl.DefaultEntrypoint;

/**
 * Starts the call graph at a method of the class hierarchy, called with arguments of every type
 * its parameters allow.
 */
public class MethodEntrypoint extends Entrypoint {
    private final com.ibm.wala.ipa.callgraph.Entrypoint entrypoint;

    public MethodEntrypoint(MethodInfo method, ClassHierarchy cha) {
        super(method);
        this.entrypoint = new DefaultEntrypoint(method.walaMethod(), ((ClassHierarchyImpl) cha).wala());
    }

    @Override
    com.ibm.wala.ipa.callgraph.Entrypoint toWala() {
        return entrypoint;
    }
}
