package unnamed;

/**
 * A type name under the key it is grouped by: a compiler-generated name such as
 * "Ns.Foo.Run.d__3" is kept as the value under the key "Ns.Foo.Run". Read by gson from
 * fullTypeNames.json as {"key": ..., "value": ...}.
 */
public final class TypeEntry<T> {
    public final String key;
    private final T value;

    public TypeEntry(String key, T value) {
        this.key = key;
        this.value = value;
    }

    public T getValue() {
        return value;
    }
}
