package unnamed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gives each call the context of its receiver's class, previous[0]. The table keeps one context
 * per class, so calls on receivers of the same class share it.
 */
public final class ContextTable implements ContextSelector {
    private final Map<ClassInfo, ContextHandle> contexts = new ConcurrentHashMap<>();

    @Override
    public ContextHandle resolveCall(CallSite site, RequestContext ctx, MethodInfo callee, Filter[] previous) {
        return contexts.computeIfAbsent(previous[0].getClassInfo(), type -> {
            final ClassValueHolder holder = new ClassValueHolder(type);
            return key -> ContextKeys.CLASS_KEY.equals(key) ? holder : null;
        });
    }

    /**
     * Only the receiver is read.
     */
    @Override
    public ContextResult resolveSummary(CallSite site, RequestContext ctx) {
        return new ContextResult(0);
    }
}
