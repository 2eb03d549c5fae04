package unnamed;

/**
 * A context that answers with the context it wraps, and equals another wrapper of an equal one.
 */
public final class ContextHandleWrapper implements ContextHandle {
    private final ContextHandle delegate;

    public ContextHandleWrapper(final ContextHandle delegate) {
        this.delegate = delegate;
    }

    @Override
    public ContextValue get(final String key) {
        return delegate.get(key);
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof ContextHandleWrapper && this.delegate.equals(((ContextHandleWrapper) other).delegate);
    }

    @Override
    public int hashCode() {
        return this.delegate.hashCode();
    }
}
