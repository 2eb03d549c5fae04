package unnamed;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import lombok.SneakyThrows;
import org.apache.commons.io.FileUtils;
import lorlerix.analysis.utils.CommandLineProcess;
import lorlerix.analysis.utils.MessageCode;
import lorlerix.analysis.utils.ViaLogger;

/**
 * Builds and runs a jdeps command for one target, writing DOT output into baseFile; subclasses can
 * only change the class path.
 */
public class JDepsRunner implements AnalysisRunner {

    private static final ViaLogger logger = ViaLogger.INSTANCE;
    protected final File baseFile;
    private final boolean multiRelease;
    private final String jdepsPath;

    public JDepsRunner(String jdepsPath, File baseFile, boolean multiRelease) {
        this.baseFile = baseFile;
        this.multiRelease = multiRelease;
        this.jdepsPath = jdepsPath;
    }

    /**
     * SneakyThrows lets the caught checked exception be rethrown without declaring it.
     */
    @Override
    @SneakyThrows
    public final AnalysisResult analyze(String target, String classPath) {
        try {
            CommandLineProcess pr = new CommandLineProcess(System.getProperty("user.dir"),
                    this.commandArgs(classPath, Lists.newArrayList(new String[]{target})));
            logger.log(new StringBuilder("JDeps runner (type=").append(this.getClass().getSimpleName())
                    .append(") command: ").append(String.join(" ", new ArrayList(pr.getCommand())))
                    .toString());
            int retCode;
            // A non-zero exit is logged and reported as an unsuccessful result rather than thrown.
            if ((retCode = pr.execute()) != 0)
                logger.error(new StringBuilder("JDeps failed with exit code: ").append(retCode)
                        .append(". Process output= ").append(pr.getProcessOutput()).toString());
            return new AnalysisResult(retCode == 0, this.baseFile, pr.getProcessOutput());
        } catch (Exception e) {
            // Only an exact IOException whose text holds "error=2" (the OS "no such file" code
            // when the executable is not found) gets the extra message; subclasses are rethrown
            // silently.
            if (e.getClass().equals(IOException.class) && e.toString().contains("error=2"))
                logger.error(MessageCode.EUA145, "", "");
            throw e;
        }
    }

    /**
     * Hook for subclasses; the default passes the class path through unchanged.
     */
    protected String adjustClassPath(String classPath) {
        return classPath;
    }

    protected final String[] commandArgs(String classPath, Collection<String> files) {
        List<String> command;
        (command = this.baseCommand(classPath)).addAll(files);
        return (String[]) command.toArray(new String[0]);
    }

    protected final List<String> baseCommand(String classPath) {
        List<String> command = new LinkedList();
        // On Windows the command runs through cmd /c.
        if (PlatformUtils.isWindows()) {
            command.add("cmd");
            command.add("/c");
        }

        command.add(this.jdepsPath);
        if (this.multiRelease) {
            // Makes jdeps analyse multi-release jars as release 15.
            command.add("--multi-release");
            command.add("15");
        }

        command.add("-cp");
        command.add(this.adjustClassPath(classPath));
        command.add("-recursive");
        command.add("-dotoutput");
        command.add(PlatformUtils.pathOf(this.baseFile));
        command.add("-verbose:class");
        return command;
    }

    /**
     * Length of the command line that runs jdeps with this class path, before any target.
     */
    public final int commandLength(String classPath) {
        return String.join(" ", this.baseCommand(classPath)).length();
    }

    /**
     * Runs jdeps once for all the given classes, writing their DOT files into the base folder;
     * a failed run throws.
     */
    public final void runJdeps(String classPath, List<String> classNames) {
        CommandLineProcess pr = new CommandLineProcess(System.getProperty("user.dir"), this.commandArgs(classPath, classNames));
        logger.log("JDeps runner command: " + String.join(" ", pr.getCommand()));
        int retCode = pr.execute();
        if (retCode != 0) {
            throw new IllegalStateException("JDeps failed with exit code: " + retCode + ". Process output= " + pr.getProcessOutput());
        }
    }

    public final Path getOutputPath() {
        return this.baseFile.toPath();
    }

    /**
     * Creates the folder, or empties it when it exists.
     */
    @SneakyThrows
    public static void prepareDirectory(String path) {
        FileUtils.cleanDirectory(GraphUtils.ensureDirectory(path));
    }
}
