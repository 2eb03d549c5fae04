package unnamed;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * The argument positions (0 is the receiver) a selector reads at a call site, in ascending order.
 */
public final class ContextResult {
    public final Set<Integer> params;

    public ContextResult(final int... params) {
        final Set<Integer> set = new TreeSet<>();
        for (final int param : params) {
            set.add(param);
        }
        this.params = Collections.unmodifiableSet(set);
    }

    private ContextResult(final Set<Integer> params) {
        this.params = Collections.unmodifiableSet(params);
    }

    /**
     * The positions of both results; neither is changed.
     */
    public ContextResult merge(final ContextResult other) {
        final Set<Integer> set = new TreeSet<>(this.params);
        set.addAll(other.params);
        return new ContextResult(set);
    }
}
