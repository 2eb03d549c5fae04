package unnamed;

import java.lang.ref.WeakReference;

import com.ibm.wala.classLoader.IMethod;
import com.ibm.wala.ipa.callgraph.AnalysisCache;
import com.ibm.wala.ipa.callgraph.IAnalysisCacheView;
import com.ibm.wala.ssa.DefaultIRFactory;
import com.ibm.wala.ssa.IRFactory;
import com.ibm.wala.ssa.SSACache;

/**
 * WALA's analysis cache over the two stores of the state. Making one registers it in
 * GraphUtils.stateRef, so GraphUtils.trimCaches can clear it when memory runs short.
 */
public class DefaultSelector extends Selector {
    final IAnalysisCacheView cache;

    public DefaultSelector() {
        super(new State(new Store(), new Store()));
        final IRFactory<IMethod> irFactory = new DefaultIRFactory();
        this.cache = new AnalysisCache(irFactory, new com.ibm.wala.ipa.callgraph.AnalysisOptions().getSSAOptions(),
                new SSACache(irFactory, state.cache.entries, state.pool.entries));
        GraphUtils.stateRef = new WeakReference<>(this);
    }
}
