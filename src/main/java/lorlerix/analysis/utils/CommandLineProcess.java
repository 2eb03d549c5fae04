/*
 * Runs an external command in a given working directory, captures its stdout and stderr together
 * as one UTF-8 string, and returns its exit code. The constructor fixes the command and directory.
 * Any environment changes must come before execute. After execute, the output is available from
 * getProcessOutput and, if a consumer was given, is passed to it once in full.
 */
package lorlerix.analysis.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.commons.io.IOUtils;

public class CommandLineProcess {
    private static final int PROCESS_TIMEOUTS_SECONDS = 60;
    private final Consumer<String> outputWriter;
    private final ProcessBuilder processBuilder;

    private String processOutput;

    public CommandLineProcess(String rootDirectory, Consumer<String> outputWriter, String... args) {
        File workingDirectory = new File(rootDirectory);

        // redirectErrorStream merges stderr into the stream that execute reads, so a single read
        // drains both.
        processBuilder = new ProcessBuilder(args).directory(workingDirectory).redirectErrorStream(true);
        this.outputWriter = outputWriter;
    }

    public CommandLineProcess(String rootDirectory, String... args) {
        this(rootDirectory, null, args);
    }

    public int execute() {
        try {
            final Process process = processBuilder.start();
            // The output is read to end of stream before waiting, so a child that fills its pipe
            // buffer is not left blocked while this thread waits on it.
            processOutput = readStream(process.getInputStream());

            // The boolean from the timed wait is not checked; if the process has not ended,
            // exitValue throws IllegalThreadStateException, which the catch below rewraps as a
            // RuntimeException.
            process.waitFor(PROCESS_TIMEOUTS_SECONDS, TimeUnit.SECONDS);

            return process.exitValue();

        } catch (Exception e) {
            throw new RuntimeException("Failed executing process ", e);
        }
    }

    private String readStream(InputStream inputStream) throws IOException {
        String result = IOUtils.toString(inputStream, StandardCharsets.UTF_8.name());
        if (outputWriter != null) {
            outputWriter.accept(result);
        }
        return result;
    }

    public String getProcessOutput() {
        return processOutput;
    }

    /**
     * Returns a copy, so callers cannot change the builder's command list.
     */
    public List<String> getCommand() {
        return new ArrayList<>(processBuilder.command());
    }

    /**
     * Edits the builder's environment, which starts as a copy of this JVM's environment; only
     * processes started after the change see it.
     */
    public void setEnvironmentVariables(Map<String, String> environmentVariables) {
        final Map<String, String> environment = processBuilder.environment();
        environment.putAll(environmentVariables);
    }

    public void resetEnvironmentVariables(Set<String> keys) {
        final Map<String, String> environment = processBuilder.environment();
        for (String key : keys) {
            environment.remove(key);
        }
    }
}
