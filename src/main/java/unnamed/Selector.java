package unnamed;

import com.ibm.wala.ssa.AuxiliaryCache;

/**
 * Holds what a call graph build computes for the methods it analyzes, which can be dropped and
 * computed again.
 */
public class Selector {
    public final State state;

    protected Selector(State state) {
        this.state = state;
    }

    public static final class State {
        /**
         * The SSA forms (IRs) of the methods.
         */
        public final Store cache;
        /**
         * Their def-use information.
         */
        public final Store pool;

        State(Store cache, Store pool) {
            this.cache = cache;
            this.pool = pool;
        }
    }

    public static final class Store {
        final AuxiliaryCache entries = new AuxiliaryCache();

        public void clear() {
            entries.wipe();
        }
    }
}
