package lorlerix.analysis.utils;

/**
 * The call graph algorithm a precise analysis used.
 */
public enum PreciseAlgorithm {
    ZERO_ONE_CFA,
    UNKNOWN
}
