package unnamed;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.lang.module.ModuleFinder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.io.FileUtils;
import lorlerix.analysis.utils.CommandLineProcess;
import lorlerix.analysis.utils.MessageCode;
import lorlerix.analysis.utils.ViaLogger;

/**
 * Builds and runs a jdeps command for one target, or for classes of the class path (runJdeps),
 * writing DOT output into baseFile; subclasses can only change the class path.
 */
public class JDepsRunner implements AnalysisRunner {

    private static final ViaLogger logger = ViaLogger.INSTANCE;
    private static final Pattern MODULE_LOCATION = Pattern.compile("\\(([\\w.]+)\\)");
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
                    .append(") command: ").append(String.join(" ", pr.getCommand()))
                    .toString());
            int retCode;
            // A non-zero exit is logged and reported as an unsuccessful result rather than thrown.
            if ((retCode = pr.execute()) != 0)
                logger.error(new StringBuilder("JDeps failed with exit code: ").append(retCode)
                        .append(". Process output= ").append(pr.getProcessOutput()).toString());
            return new AnalysisResult(retCode == 0, this.baseFile, pr.getProcessOutput());
        } catch (Exception e) {
            // Only a cause (CommandLineProcess.execute wraps it) that is an exact IOException whose
            // text holds "error=2" (the OS "no such file" code when the executable is not found)
            // gets the extra message; subclasses are rethrown silently.
            if (e.getCause() != null && e.getCause().getClass().equals(IOException.class) && e.getCause().toString().contains("error=2"))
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
        return command.toArray(new String[0]);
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
     * Length of the command line that runs jdeps on classes of this class path, before their names.
     */
    public final int commandLength(String classPath) {
        return String.join(" ", this.classesCommand(classPath, List.of())).length();
    }

    /**
     * Runs jdeps once for all the given classes, writing their DOT files into the base folder,
     * JDK classes written as in rt.jar (writeJdkAsRtJar); a failed run throws.
     */
    public final void runJdeps(String classPath, List<String> classNames) {
        CommandLineProcess pr = new CommandLineProcess(System.getProperty("user.dir"), this.classesCommand(classPath, classNames));
        logger.log("JDeps runner command: " + String.join(" ", pr.getCommand()));
        int retCode = pr.execute();
        if (retCode != 0) {
            throw new IllegalStateException("JDeps failed with exit code: " + retCode + ". Process output= " + pr.getProcessOutput());
        }
        writeJdkAsRtJar(this.baseFile, this.baseFile.getPath());
    }

    /**
     * jdeps 9 and later take only paths as targets: the class path's entries are the targets, and
     * -include keeps the named classes.
     */
    private String[] classesCommand(String classPath, List<String> classNames) {
        List<String> targets = new ArrayList<>(List.of("-include", classNames.stream().map(Pattern::quote).collect(Collectors.joining("|"))));
        targets.addAll(Arrays.asList(classPath.split(File.pathSeparator)));
        return this.commandArgs(classPath, targets);
    }

    /**
     * Writes the DOT files of dotDir into outDir, which may be dotDir. A class of a JDK module,
     * e.g. "java.lang.Object (java.base)", is written "java.lang.Object (rt.jar)", as jdeps named
     * the Java runtime before Java 9: ReflectionDotsGenerator tells JDK classes by "rt.jar", and
     * would otherwise take every JDK class for one of a dependency.
     */
    @SneakyThrows
    public static void writeJdkAsRtJar(File dotDir, String outDir) {
        final File[] dots = dotDir.listFiles((dir, name) -> name.endsWith(".dot"));
        if (dots != null) {
            for (File dot : dots) {
                final Matcher location = MODULE_LOCATION.matcher(Files.readString(dot.toPath()));
                final StringBuilder text = new StringBuilder();
                while (location.find()) {
                    final boolean isJdkModule = ModuleFinder.ofSystem().find(location.group(1)).isPresent();
                    location.appendReplacement(text, Matcher.quoteReplacement(isJdkModule ? "(rt.jar)" : location.group()));
                }
                location.appendTail(text);
                Files.writeString(Paths.get(outDir, dot.getName()), text);
            }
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
