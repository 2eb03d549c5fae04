package unnamed;

import java.util.Objects;

/**
 * The context of a call that handles array contents for one caller site. It holds no value under
 * any key.
 */
public final class ArrayContentSelector implements ContextHandle {
    public final CallSite caller;

    public ArrayContentSelector(final CallSite caller) {
        this.caller = caller;
    }

    @Override
    public ContextValue get(final String key) {
        return null;
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof ArrayContentSelector && Objects.equals(this.caller, ((ArrayContentSelector) other).caller);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.caller);
    }
}
