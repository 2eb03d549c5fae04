package unnamed;

import java.io.File;

/**
 * The outcome of an AnalysisRunner: whether it succeeded, the folder it wrote to and the output of
 * its process.
 */
public final class AnalysisResult {
    private final boolean success;
    private final File outputDir;
    private final String output;

    public AnalysisResult(boolean success, File outputDir, String output) {
        this.success = success;
        this.outputDir = outputDir;
        this.output = output;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getOutput() {
        return output;
    }
}
