/*
 * Combines two context selectors: call resolution takes the primary's handle and asks the fallback
 * only when the primary yields null, while for summaries both are queried and merged, primary
 * first. Two static factories build FilterMatchers, one matching by the name of a type's ARClass,
 * the other by file path.
 */
package unnamed;

import java.util.Set;

import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;

public final class DelegatingContextSelector implements ContextSelector {

    private final ContextSelector primary;
    private final ContextSelector fallback;

    /**
     * Matches when the set holds the ARClass name exactly; a type without an ARClass makes the
     * name lookup throw UnsupportedOperationException rather than simply not match.
     */
    public static FilterMatcher fromClassNames(Set<String> classNames) {
        return new FilterMatcher(classNames::contains, (type) -> {
            ARType arClass;
            if ((arClass = type.getARClass()) == null)
                throw new UnsupportedOperationException(
                        new StringBuilder("ARType has no ARClass: ").append(type.getName()).toString());
            else
                return arClass.getName();
        });
    }

    /**
     * Matches by substring: a node path "/src/app/Main.java" matches the entry "app/", so an entry
     * can be any fragment of the path.
     */
    public static FilterMatcher fromFilePaths(Set<String> filePaths) {
        return new FilterMatcher((filePath) -> filePaths.stream().anyMatch(filePath::contains),
                AbstractRepresentationNode::getFilepath);
    }

    public DelegatingContextSelector(ContextSelector primary, ContextSelector fallback) {
        this.primary = primary;
        this.fallback = fallback;
        if (primary == null)
            throw new IllegalArgumentException("null A");
    }

    @Override
    public final ContextHandle resolveCall(CallSite caller, RequestContext requestContext, MethodInfo callee,
            Filter filters[]) {
        ContextHandle ret;
        if (this.primary != null && (ret = this.primary.resolveCall(caller, requestContext, callee,
                filters)) != null) {
            return ret;
        } else {
            return this.fallback.resolveCall(caller, requestContext, callee, filters);
        }
    }

    @Override
    public final ContextResult resolveSummary(CallSite caller, RequestContext requestContext) {
        // Unlike resolveCall, both selectors are queried on every call.
        return this.primary.resolveSummary(caller, requestContext).merge(
                this.fallback.resolveSummary(caller, requestContext));
    }

    @Override
    public final String toString() {
        return new StringBuilder("<DelegatingContextSelector A=").append(this.primary).append(" B=")
                .append(this.fallback).append(" />").toString();
    }
}
