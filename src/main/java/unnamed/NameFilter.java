package unnamed;

import java.util.List;
import java.util.function.Function;

/**
 * Turns the type names along a trace into the entries shown for it, by its postProcessor, which
 * whoever creates the filter sets.
 */
public final class NameFilter<T> {

    public Function<List<T>, List<TypeEntry<T>>> postProcessor;

    public List<TypeEntry<T>> apply(List<T> names) {
        return postProcessor.apply(names);
    }
}
