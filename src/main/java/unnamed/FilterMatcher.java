package unnamed;

import java.util.function.Function;
import java.util.function.Predicate;

import org.lorlerix.analysis.ar.nodes.ARType;

/**
 * Matches a type by a value taken from it, such as its file path or the name of its class. The
 * dependency scanner uses it as its file filter, on the node of each file before parsing it.
 */
public final class FilterMatcher {

    private final Predicate<String> predicate;
    private final Function<ARType, String> valueOf;

    public FilterMatcher(Predicate<String> predicate, Function<ARType, String> valueOf) {
        this.predicate = predicate;
        this.valueOf = valueOf;
    }

    public boolean matches(ARType type) {
        return predicate.test(valueOf.apply(type));
    }
}
