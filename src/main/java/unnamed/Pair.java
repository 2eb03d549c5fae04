/*
 * Two-value tuple with final fields and null-tolerant equality: pairs are equal when each
 * component is equal or both are null, whatever the type parameters. The hash is 7219 *
 * hash(first) + hash(second), with null hashing to 0, so order matters; component hashes 1,2 give
 * 7221 and 2,1 give 14439.
 */
package unnamed;

import java.io.Serializable;

public final class Pair<T, U> implements Serializable {
    public final T first;
    public final U second;

    public Pair(final T first, final U second) {
        this.first = first;
        this.second = second;
    }

    private static boolean safeEquals(final Object thiz, final Object other) {
        return (thiz == null) ? (other == null) : thiz.equals(other);
    }

    private static int safeHash(final Object val) {
        return val == null ? 0 : val.hashCode();
    }

    @Override
    public boolean equals(final Object other) {
        return ((other instanceof Pair) &&
                safeEquals(this.first, ((Pair)other).first) &&
                safeEquals(this.second, ((Pair)other).second));
    }

    @Override
    public int hashCode() {
        return 7219 * safeHash(this.first) +
                safeHash(this.second);
    }

    @Override
    public String toString() {
        return "[" + this.first + "," + this.second + "]";
    }
}
