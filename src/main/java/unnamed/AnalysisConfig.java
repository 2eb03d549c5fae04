package unnamed;

import java.io.File;
import java.nio.file.Paths;

import org.apache.commons.io.FilenameUtils;

/**
 * The settings of a run plus what the analyzers read: the kind and level of the analysis, the
 * work folder (extracted application, scope file, call graph dumps) and the archive configuration.
 */
public class AnalysisConfig extends AnalysisSettings {
    /** The mode in which RoughAnalysis selects the rough trace building. */
    public static final String MODE_DEFAULT = "default";

    public AnalysisType analysisType = AnalysisType.CallGraphAnalysis;
    public AnalysisLevel level = AnalysisLevel.PreciseAnalysis;
    public String workDir = outputDir + File.separator + "work";
    /** Writes each call graph as a DOT file into the work folder. */
    public boolean dumpCallGraph;
    /**
     * Resolves the vulnerable elements in the class hierarchy of the dependencies' system paths
     * instead of taking the server's elements as they are.
     */
    public boolean systemPathMode;
    private final Object archiveConfig;
    private final Limits limits = new Limits();

    /**
     * @param archiveConfig the configuration of the archive kind, e.g. a JavaArchiveConfig
     */
    public AnalysisConfig(Object archiveConfig) {
        this.archiveConfig = archiveConfig;
    }

    public Object getArchiveConfig() {
        return archiveConfig;
    }

    public Limits limits() {
        return limits;
    }

    public boolean isSystemPathMode() {
        return systemPathMode;
    }

    /**
     * The jdeps given by the JDEPS_EXEC parameter, else the one of the running Java.
     */
    public String getJdepsPath() {
        return jdepsExec != null ? jdepsExec : Paths.get(System.getProperty("java.home"), "bin", "jdeps").toString();
    }

    /**
     * The folder in the work folder that the application archive is extracted into, named after
     * it: "/apps/shop.war" gives "&lt;workDir&gt;/shop".
     */
    public String getAppPath() {
        return Paths.get(workDir, FilenameUtils.getBaseName(appPath)).toString();
    }
}
