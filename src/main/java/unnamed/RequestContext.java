package unnamed;

import java.util.Objects;

/**
 * A request: the signature of the method in context. Equal nodes give equal requests.
 */
public final class RequestContext {
    public final String node;

    public RequestContext(final String node) {
        this.node = node;
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof RequestContext && Objects.equals(this.node, ((RequestContext) other).node);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.node);
    }
}
