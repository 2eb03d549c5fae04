package unnamed;

/**
 * Reports the progress of a run, in percent.
 */
public interface ProgressTracker {

    void begin();

    void report(double percent);

    /**
     * Reports only when the progress moved by at least minStep points since the last report.
     */
    void report(double percent, int minStep);

    void end();
}
