package unnamed;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.ibm.wala.classLoader.CallSiteReference;
import com.ibm.wala.classLoader.IClass;
import com.ibm.wala.classLoader.Language;
import com.ibm.wala.ipa.callgraph.CGNode;
import com.ibm.wala.ipa.callgraph.impl.Util;
import com.ibm.wala.ipa.callgraph.propagation.InstanceKey;
import com.ibm.wala.ipa.callgraph.propagation.SSAPropagationCallGraphBuilder;
import com.ibm.wala.ipa.callgraph.propagation.cfa.ZeroXCFABuilder;
import com.ibm.wala.ipa.callgraph.propagation.cfa.ZeroXInstanceKeys;
import com.ibm.wala.ipa.cha.IClassHierarchy;
import com.ibm.wala.ssa.SSAInvokeDynamicInstruction;
import com.ibm.wala.types.MethodReference;
import com.ibm.wala.types.TypeReference;
import com.ibm.wala.util.CancelException;
import com.ibm.wala.util.config.SetOfClasses;

/**
 * WALA's 0-1-CFA call graph builder: context-insensitive, one abstract object per allocation site
 * (smushing strings, throwables and the objects of sites that allocate many types), with WALA's
 * models of native and reflective JDK methods.
 *
 * <p>It also records, per thread, whether a build missed a call target: a call whose target could
 * not be resolved although its class is not one the scope excludes on purpose, such as a call into
 * a jar that is not in the scope; an invokedynamic site is not one. A trace may then be missing
 * from the graph.
 */
public class ZeroOneCfaBuilder extends CallGraphBuilder {

    private static final int INSTANCE_POLICY = ZeroXInstanceKeys.ALLOCATIONS | ZeroXInstanceKeys.SMUSH_MANY
            | ZeroXInstanceKeys.SMUSH_PRIMITIVE_HOLDERS | ZeroXInstanceKeys.SMUSH_STRINGS | ZeroXInstanceKeys.SMUSH_THROWABLES;

    private static final Map<String, Boolean> flags = new ConcurrentHashMap<>();

    private final ClassHierarchyImpl cha;
    private final SSAPropagationCallGraphBuilder builder;

    ZeroOneCfaBuilder(AnalysisOptions options, DefaultSelector selector, ClassHierarchyImpl cha, AnalysisScope scope) {
        this.cha = cha;
        final IClassHierarchy hierarchy = cha.wala();
        final com.ibm.wala.ipa.callgraph.AnalysisOptions walaOptions = options.wala();
        Util.addDefaultSelectors(walaOptions, hierarchy);
        Util.addDefaultBypassLogic(walaOptions, scope.wala, Util.class.getClassLoader(), hierarchy);
        final SetOfClasses exclusions = scope.wala.getExclusions();
        this.builder = new ZeroXCFABuilder(Language.JAVA, hierarchy, walaOptions, selector.cache, null, null, INSTANCE_POLICY) {
            @Override
            protected CGNode getTargetForCall(CGNode caller, CallSiteReference site, IClass recv, InstanceKey[] iKey) {
                final CGNode target = super.getTargetForCall(caller, site, recv, iKey);
                if (target == null && !isDynamic(caller, site) && isMissing(caller, site.getDeclaredTarget(), hierarchy, exclusions)) {
                    setFlag(Thread.currentThread().getName(), Boolean.TRUE);
                }
                return target;
            }
        };
    }

    /**
     * A target is missing when application or library code makes a call the hierarchy has no
     * method for: its class or the method is not in the scope. A call the hierarchy can resolve may
     * still find no target for some receiver types, a matter of the analysis' precision, not a
     * missing target. Calls within the JDK, to WALA's own root methods and to the classes the scope
     * excludes on purpose do not count.
     */
    private static boolean isMissing(CGNode caller, MethodReference method, IClassHierarchy hierarchy, SetOfClasses exclusions) {
        if (caller.getMethod().getDeclaringClass().getClassLoader().getReference().equals(com.ibm.wala.types.ClassLoaderReference.Primordial)) {
            return false;
        }
        final TypeReference type = method.getDeclaringClass();
        if (ReferenceKey.of(type).getName().equals(SpecialMethods.ROOT.getName())) {
            return false;
        }
        if (exclusions != null && exclusions.contains(type.getName().toString().substring(1))) {
            return false;
        }
        return hierarchy.resolveMethod(method) == null;
    }

    /**
     * Whether the site is an invokedynamic one (a string concatenation, a record's toString): its
     * target is made at run time, so it is not a missing target.
     */
    private static boolean isDynamic(CGNode caller, CallSiteReference site) {
        return caller.getIR() != null && Arrays.stream(caller.getIR().getCalls(site)).anyMatch(SSAInvokeDynamicInstruction.class::isInstance);
    }

    public static void setFlag(String threadName, Boolean flag) {
        flags.put(threadName, flag);
    }

    /**
     * True when a build on the thread missed a target since the flag was last set to false.
     */
    public static boolean isFlagSet(String threadName) {
        return Boolean.TRUE.equals(flags.get(threadName));
    }

    @Override
    public CallGraph makeCallGraph(AnalysisOptions options) throws CancelException {
        return new CallGraph(builder.makeCallGraph(options.wala()), cha);
    }
}
