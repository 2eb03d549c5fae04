package unnamed;

import java.util.Iterator;

/**
 * Iterator helpers.
 */
public final class IterableUtil {

    private IterableUtil() {
    }

    /**
     * it as an Iterable for a for-each loop. The iterator is not copied, so it is gone through
     * once only.
     */
    @SuppressWarnings("unchecked")
    public static <T> Iterable<T> iterable(final Iterator<? extends T> it) {
        return () -> (Iterator<T>) it;
    }
}
