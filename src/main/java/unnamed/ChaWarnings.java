/*
 * Turns WALA's global warning iterator into ChaWarning wrappers, each made as next is called; a
 * private constructor leaves only the static method to use.
 */
package unnamed;

import java.util.Iterator;

import com.ibm.wala.core.util.warnings.Warning;
import com.ibm.wala.core.util.warnings.Warnings;

public final class ChaWarnings {

    private ChaWarnings() {
    }

    /**
     * The warnings WALA recorded since the last class hierarchy was started.
     */
    public static Iterator<ChaWarning> warnings() {
        final Iterator<Warning> warnings = Warnings.iterator();
        // Iterator's default remove, not overridden here, throws UnsupportedOperationException.
        return new Iterator<ChaWarning>() {
            @Override
            public boolean hasNext() {
                return warnings.hasNext();
            }

            @Override
            public ChaWarning next() {
                return new ChaWarning(warnings.next());
            }
        };
    }
}
