package unnamed;

import java.util.Objects;

/**
 * The context of a call on one receiver node, which it holds under the class key.
 */
public final class ReceiverSelector implements ContextHandle {
    public final Filter receiver;

    public ReceiverSelector(final Filter receiver) {
        this.receiver = receiver;
    }

    @Override
    public ContextValue get(final String key) {
        return ContextKeys.CLASS_KEY.equals(key) ? receiver : null;
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof ReceiverSelector && Objects.equals(this.receiver, ((ReceiverSelector) other).receiver);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.receiver);
    }
}
