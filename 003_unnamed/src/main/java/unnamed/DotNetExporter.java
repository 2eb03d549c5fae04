package unnamed;

import java.io.File;

import lorlerix.analysis.utils.CommandLineProcess;

/**
 * Runs the type dependency exporter, an outside .NET program, in its own directory.
 */
public final class DotNetExporter {
    private final String rootDirectory;
    private final DotNetMode mode;
    private final String[] args;

    public DotNetExporter(String rootDirectory, DotNetMode mode, String[] args) {
        this.rootDirectory = rootDirectory;
        this.mode = mode;
        this.args = args;
    }

    /**
     * Runs the exporter published under toolDir and returns its output. A non-zero exit code
     * throws a RuntimeException whose message holds the output, so the caller can tell the
     * exporter's errors apart.
     */
    public String export(File toolDir) {
        CommandLineProcess process = new CommandLineProcess(rootDirectory, mode.command(toolDir, args).toArray(new String[0]));
        int exitCode = process.execute();
        if (exitCode != 0) {
            throw new RuntimeException("Type dependency exporter exited with " + exitCode + ": " + process.getProcessOutput());
        }
        return process.getProcessOutput();
    }
}
