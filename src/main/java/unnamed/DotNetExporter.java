package unnamed;

import java.io.File;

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
     * Runs the exporter published under toolDir and returns its output; a failing run throws (see
     * DotNetMode.run).
     */
    public String export(File toolDir) {
        return mode.run(toolDir, rootDirectory, args);
    }
}
