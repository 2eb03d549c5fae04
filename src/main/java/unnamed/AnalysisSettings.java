package unnamed;

import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import lorlerix.analysis.utils.ViaLogger;

/**
 * The settings of one run. The flow fills params, debug, jdepsExec and appPath from the caller's
 * parameters. The output directory is a work directory under the run's log directory, removed
 * after the run unless debug is on.
 */
public class AnalysisSettings {

    /**
     * The mode that lets the analysis choose; results record it as MODE_UNSET.
     */
    public static final String MODE_AUTO = "auto";
    public static final String MODE_UNSET = "unset";

    public String outputDir = Paths.get(ViaLogger.getInstance().getEUALogsDirectory().toString(), "output").toString();
    public Map<String, String> params = Collections.emptyMap();
    public boolean debug;
    public String jdepsExec;
    public String appPath;
    public String mode = MODE_AUTO;
    /**
     * Directories where the tools the analysis runs (such as the .NET tools) are looked for.
     */
    public List<String> rootPaths = Collections.emptyList();
}
