package unnamed;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import com.ibm.wala.classLoader.IMethod;
import com.ibm.wala.ipa.callgraph.CGNode;

/**
 * WALA's call graph of a build, read as methods: a method analyzed in several contexts is one
 * method here.
 */
public final class CallGraph {
    private final com.ibm.wala.ipa.callgraph.CallGraph graph;
    private final ClassHierarchyImpl cha;

    CallGraph(com.ibm.wala.ipa.callgraph.CallGraph graph, ClassHierarchyImpl cha) {
        this.graph = graph;
        this.cha = cha;
    }

    /**
     * The methods the build started from.
     */
    public Collection<MethodInfo> getEntrypoints() {
        final Set<MethodInfo> methods = new LinkedHashSet<>();
        graph.getEntrypointNodes().forEach(node -> methods.add(cha.methodOf(node.getMethod())));
        return methods;
    }

    /**
     * Every method of the graph, WALA's synthetic root methods (SpecialMethods.ROOT) included.
     */
    public Collection<MethodInfo> getMethods() {
        final Set<MethodInfo> methods = new LinkedHashSet<>();
        graph.forEach(node -> methods.add(cha.methodOf(node.getMethod())));
        return methods;
    }

    /**
     * The methods the method's calls reach; empty for a method the graph does not have.
     */
    public Collection<MethodInfo> getCallees(MethodInfo method) {
        final IMethod walaMethod = method.walaMethod();
        if (walaMethod == null) {
            return Collections.emptySet();
        }
        final Set<MethodInfo> callees = new LinkedHashSet<>();
        for (CGNode node : graph.getNodes(walaMethod.getReference())) {
            graph.getSuccNodes(node).forEachRemaining(callee -> callees.add(cha.methodOf(callee.getMethod())));
        }
        return callees;
    }

    com.ibm.wala.ipa.callgraph.CallGraph wala() {
        return graph;
    }
}
