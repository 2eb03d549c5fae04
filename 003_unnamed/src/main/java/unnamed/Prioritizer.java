package unnamed;

import java.io.File;

import lorlerix.analysis.utils.CommandLineProcess;

/**
 * Runs the AR parser, an outside .NET program found under the directory of the .NET prioritize
 * tools.
 */
public final class Prioritizer {
    private static final String PARSER_DIR = "PrioritizeArParser";

    public static final ToolSettings toolSettings = new ToolSettings();

    public void setRootDir(String rootDir) {
        toolSettings.rootDir = rootDir;
    }

    /**
     * Runs the parser published under parserDir, in that directory, and returns its output. A
     * non-zero exit code throws a RuntimeException holding the output.
     */
    public String parse(File parserDir, String... args) {
        CommandLineProcess process = new CommandLineProcess(parserDir.getPath(), DotNetMode.DEFAULT.command(parserDir, args).toArray(new String[0]));
        int exitCode = process.execute();
        if (exitCode != 0) {
            throw new RuntimeException("AR parser exited with " + exitCode + ": " + process.getProcessOutput());
        }
        return process.getProcessOutput();
    }

    /**
     * Where the tools are. The root directory is unset until setRootDir is called.
     */
    public static final class ToolSettings {
        private String rootDir;

        /**
         * The published AR parser program.
         */
        public String getPath() {
            return DotNetMode.DEFAULT.program(new File(rootDir, PARSER_DIR)).getPath();
        }
    }
}
