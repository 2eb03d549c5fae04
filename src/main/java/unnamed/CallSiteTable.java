package unnamed;

import java.util.Map;

/**
 * The code of a call site: its instructions, the index of the instruction at each program point,
 * and the constants among its values.
 */
public final class CallSiteTable {
    public final Map<ProgramPoint, Integer> instructionIndices;
    public final Object[] instructions;
    public final SymbolTable symbolTable;

    public CallSiteTable(final Map<ProgramPoint, Integer> instructionIndices, final Object[] instructions, final SymbolTable symbolTable) {
        this.instructionIndices = instructionIndices;
        this.instructions = instructions;
        this.symbolTable = symbolTable;
    }

    /**
     * The constant values of a call site, by value number.
     */
    public static final class SymbolTable {
        private final Map<Integer, Object> constants;

        public SymbolTable(final Map<Integer, Object> constants) {
            this.constants = constants;
        }

        public boolean isConstant(final int valueNumber) {
            return constants.containsKey(valueNumber);
        }

        /**
         * Null when the value is not a constant.
         */
        public Object getConstantValue(final int valueNumber) {
            return constants.get(valueNumber);
        }
    }
}
