/*
 * Logs task progress and, when the flag is set, appends each step to the benchmark debug file with
 * its elapsed time and used memory. begin resets the clock and the throttle state. Each report
 * records the percent it logs, and the two-argument report uses that record to skip small changes.
 * Elapsed time counts from the last begin, or from construction if begin was never called.
 */
package unnamed;

import java.time.Duration;
import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import lorlerix.analysis.utils.ViaLogger;

/**
 * Logs the progress; when debug output is on, also writes each step with its elapsed time and the
 * memory in use to the performance debug file beside the log.
 */
public class DebugProgressTracker implements ProgressTracker {

    private static final Logger LOGGER = LoggerFactory.getLogger(DebugProgressTracker.class);

    private final boolean shouldWriteLogToFile;
    private Instant start = Instant.now();
    /**
     * A value of -1 means nothing has been reported since begin, so the next throttled report
     * always goes through.
     */
    private double lastReported = -1;

    public DebugProgressTracker(boolean shouldWriteLogToFile) {
        this.shouldWriteLogToFile = shouldWriteLogToFile;
    }

    @Override
    public void begin() {
        start = Instant.now();
        lastReported = -1;
        write("begin");
    }

    @Override
    public void report(double percent) {
        lastReported = percent;
        LOGGER.info(String.format("Progress: %.0f%%", percent));
        write(String.format("progress %.1f%%", percent));
    }

    @Override
    public void report(double percent, int minStep) {
        // For example, with a last report of 10 and a minStep of 5, a report of 14 is skipped and
        // one of 15 is logged.
        if (lastReported < 0 || Math.abs(percent - lastReported) >= minStep) {
            report(percent);
        }
    }

    @Override
    public void end() {
        write("end");
    }

    private void write(String step) {
        if (shouldWriteLogToFile) {
            Runtime runtime = Runtime.getRuntime();
            // Used memory is the heap allocated so far minus its free part, not the maximum heap.
            long usedBytes = runtime.totalMemory() - runtime.freeMemory();
            ViaLogger.getInstance().log(String.format("%s elapsed_ms=%d used_memory=%d",
                    step, Duration.between(start, Instant.now()).toMillis(), usedBytes), ViaLogger.BENCHMARK_DEBUG_FILENAME);
        }
    }
}
