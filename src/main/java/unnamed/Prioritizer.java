package unnamed;

import java.io.File;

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
     * Runs the parser published under parserDir, in that directory; a failing run throws (see
     * DotNetMode.run).
     */
    public void parse(File parserDir, String... args) {
        DotNetMode.DEFAULT.run(parserDir, parserDir.getPath(), args);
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
