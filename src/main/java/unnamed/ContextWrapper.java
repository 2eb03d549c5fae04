package unnamed;

import java.util.Objects;

/**
 * The context of a request paired with the caller's node. It holds no value under any key, and
 * two of them are equal when both parts are.
 */
public final class ContextWrapper implements ContextHandle {
    private final RequestContext context;
    private final String node;

    public ContextWrapper(final RequestContext context, final String node) {
        this.context = context;
        this.node = node;
    }

    @Override
    public ContextValue get(final String key) {
        return null;
    }

    @Override
    public boolean equals(final Object other) {
        if (!(other instanceof ContextWrapper)) {
            return false;
        }
        final ContextWrapper that = (ContextWrapper) other;
        return Objects.equals(this.context, that.context) && Objects.equals(this.node, that.node);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.context, this.node);
    }
}
