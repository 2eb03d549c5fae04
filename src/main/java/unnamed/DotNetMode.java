package unnamed;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import lorlerix.analysis.utils.CommandLineProcess;

/**
 * How a published .NET tool is started.
 */
public enum DotNetMode {
    /**
     * The program published in the "publish" folder of the tool's directory, named as that
     * directory, is run directly, followed by its arguments.
     */
    DEFAULT;

    public File program(File toolDir) {
        return new File(new File(toolDir, "publish"), toolDir.getName());
    }

    /**
     * Runs the tool of toolDir in workDir and returns its output. A non-zero exit code throws a
     * RuntimeException whose message holds the output, so the caller can tell the tool's errors
     * apart.
     */
    public String run(File toolDir, String workDir, String... args) {
        List<String> command = GraphUtils.concat(List.of(program(toolDir).getAbsolutePath()), Arrays.asList(args));
        CommandLineProcess process = new CommandLineProcess(workDir, command.toArray(new String[0]));
        int exitCode = process.execute();
        if (exitCode != 0) {
            throw new RuntimeException(toolDir.getName() + " exited with " + exitCode + ": " + process.getProcessOutput());
        }
        return process.getProcessOutput();
    }
}
