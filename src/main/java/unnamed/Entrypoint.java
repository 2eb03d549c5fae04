package unnamed;

/**
 * A method a call graph starts from.
 */
public abstract class Entrypoint {
    public final MethodInfo method;

    protected Entrypoint(MethodInfo method) {
        this.method = method;
    }

    /**
     * WALA's entry point for the method.
     */
    abstract com.ibm.wala.ipa.callgraph.Entrypoint toWala();
}
