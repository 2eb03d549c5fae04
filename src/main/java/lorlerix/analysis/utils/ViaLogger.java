/*
 * Provides one shared logger that appends timestamped lines to a log file in a temporary
 * directory, starts a new file once the current one passes 20 MiB, and keeps a deduplicated list
 * of coded error messages. Text logging goes through log(String), which writes nothing until
 * setShouldWriteToFile(true) has been called; the level methods and the coded error method all
 * route there. Separate data files live in a "data" folder next to the current log file and are
 * filled either line by line or with Gson JSON dumps. File writes and the shared date formatters
 * are guarded by the instance lock, while the message list is its own synchronized list.
 */
package lorlerix.analysis.utils;

import com.google.gson.ExclusionStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.exception.ExceptionUtils;

public enum ViaLogger {

    INSTANCE;

    public static final String BENCHMARK_DEBUG_FILENAME = "performance_debug_info.txt";
    public static final String DATA = "data";
    /**
     * Equals 20 × 1024 × 1024 bytes, that is 20 MiB; getFilename starts a new file only when the
     * current size is strictly greater.
     */
    private static final int FILE_SIZE_IN_BYTES = 20971520;
    private static final String EOL = "\n";
    /**
     * SimpleDateFormat is not thread-safe. logNameFormat is used from synchronized getFilename and
     * during construction, and messagesDateFormat only through synchronized getCurrentTimePrefix.
     * logNameFormat must stay declared above logName, because field initializers run in order and
     * getNewLogName needs it.
     */
    private final SimpleDateFormat logNameFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
    private final SimpleDateFormat messagesDateFormat = new SimpleDateFormat("HH:mm:ss");
    /**
     * getMessages returns this list as is; callers iterating it must synchronize on the list
     * themselves, as with any Collections.synchronizedList.
     */
    private final List<ViaMessage> messages = Collections.synchronizedList(new LinkedList<>());
    private boolean hasErrors;
    private Path euaLogsDirectory = getNewTempPath();
    private String logName = getNewLogName();
    /**
     * False by default, so until it is enabled every log variant drops its text, though the coded
     * error method still records the message and sets hasErrors.
     */
    private boolean shouldWriteToFile;

    private static Path getNewTempPath() {
        return new TempPathProvider().getTempPath();
    }

    public static ViaLogger getInstance() {
        return INSTANCE;
    }

    public void setNewTempPath() {
        this.euaLogsDirectory = getNewTempPath();
    }

    public List<ViaMessage> getMessages() {
        return messages;
    }

    public void setShouldWriteToFile(boolean shouldWriteToFile) {
        this.shouldWriteToFile = shouldWriteToFile;
    }

    public Path getEUALogsDirectory() {
        return euaLogsDirectory;
    }

    public synchronized Path getFilename() {
        // Example: with a file at 20971521 bytes the check below is true and a new name built from
        // the current second is used; a missing file has length 0 and keeps its name.
        Path path = Paths.get(getEUALogsDirectory().toString(), logName);
        long fileSizeBytes = path.toFile().length();
        // Start a new log file once the current one exceeds the size limit
        if (fileSizeBytes > FILE_SIZE_IN_BYTES) {
            logName = getNewLogName();
            path = Paths.get(getEUALogsDirectory().toString(), logName);
        }
        return path;
    }

    public void log(String message) {
        // Nothing is written unless file writing is enabled.
        if (shouldWriteToFile) {
            ViaMessage viaMessage = new ViaMessage(message);
            final String loggedMessage = String.format("%s %s", getCurrentTimePrefix(), viaMessage.toString());
            // getFilename is called for each message, so the size check and any rollover happen on
            // every write.
            writeToFile(loggedMessage, getFilename().toAbsolutePath().toString());
        }
    }

    public void log(String message, String dataLogFilename) {
        if (!shouldWriteToFile) {
            return;
        }
        try {
            Path logfile = getDataLogfile(dataLogFilename);
            // APPEND without CREATE needs the file to exist already, which getDataLogfile
            // guarantees.
            try (BufferedWriter w = Files.newBufferedWriter(logfile, StandardCharsets.UTF_8, StandardOpenOption.APPEND)) {
                w.write(message);
                if (!message.endsWith(EOL)) {
                    w.write(EOL);
                }
            }
        } catch (IOException exception) {
            error("Failed logging message to dedicated logfile", exception);
        }
    }

    public <T> void logToFile(T obj, String fileName) {
        logToFile(obj, fileName, null);
    }

    /**
     * Not gated by shouldWriteToFile: the JSON file is written even when ordinary logging is off,
     * and only the failure note goes through log.
     */
    public <T> void logToFile(T obj, String fileName, ExclusionStrategy strategy) {
        try {
            Path logFilePath = getDataLogfile(fileName);
            writeComplexObject(obj, strategy, logFilePath);
        } catch (IOException exception) {
            log("failed logging to file " + fileName + ". Exception message: " + exception.getMessage());
        }
    }

    private <T> void writeComplexObject(T obj, ExclusionStrategy strategy, Path logFilePath) throws IOException {
        Gson gson = getGson(strategy);

        // newBufferedWriter truncates by default, so each call replaces the file's earlier
        // contents instead of appending to them.
        try (JsonWriter writer = new JsonWriter(Files.newBufferedWriter(logFilePath, StandardCharsets.UTF_8))) {
            writer.setIndent("  ");
            // Passing obj.getClass() serializes the fields of the runtime type, not just those of
            // T.
            gson.toJson(obj, obj.getClass(), writer);
        }
    }

    public void debug(MessageCode messageCode, String displayedToUser, String internalMessage) {
        // The parts are joined without separators: EUA030 with "a" and "b" logs "debug ->
        // [EUA030]ab".
        debug(messageCode.toString() + displayedToUser + internalMessage);
    }

    public void error(MessageCode messageCode, String displayedToUser, String internalMessage) {
        final ViaMessage viaMessage = new ViaMessage(internalMessage, messageCode, displayedToUser);
        // Duplicates are detected through ViaMessage equality; a repeated error is neither logged
        // nor added again. hasErrors is set even when file writing is off.
        if (!messages.contains(viaMessage)) {
            log(viaMessage.toString());
            messages.add(viaMessage);
            hasErrors = true;
        }
    }

    public void error(MessageCode messageCode, Object displayedToUser, Object internalMessage) {
        error(messageCode, displayedToUser.toString(), internalMessage.toString());
    }

    public boolean hasErrors() {
        return hasErrors;
    }

    public void debug(String msg) {
        writeLogs("debug -> ", msg);
    }

    public void error(String error) {
        writeLogs("error -> ", error);
    }

    public void error(String error, Exception exception) {
        error(error + getExceptionLogString(exception));
    }

    private String getExceptionLogString(Exception exception) {
        // Produces "\n\tException message: <message>\n\tStacktrace: <trace>", which callers append
        // directly to their own text.
        return EOL + "\tException message: " + exception.getLocalizedMessage() + EOL + "\tStacktrace: " + ExceptionUtils.getStackTrace(exception);
    }

    public void warn(String error) {
        writeLogs("warn -> ", error);
    }

    public void warn(String msg, Exception exception) {
        warn(msg + getExceptionLogString(exception));
    }

    public void safeLogInfo(String logMessage, Object toGsonify) {
        try {
            // Serialization runs on a separate thread with a one-minute limit. An error thrown
            // inside the task arrives as ExecutionException, while the OutOfMemoryError case
            // covers one thrown in this thread.
            runWithTimeout(() -> serializeAndWrite(logMessage, toGsonify));
        } catch (OutOfMemoryError | InterruptedException | ExecutionException | TimeoutException t) {
            log(logMessage + " : Caught " + t.getClass().getSimpleName() + " in json serialization: " + t.getMessage());
        }
    }

    public void safeLogInfo(Object toGsonify, String logMessage, ExclusionStrategy strategy) {
        try {
            final String msg = String.format("%s %s", logMessage, gsonify(toGsonify, strategy));
            log(msg);
        } catch (Throwable t) {
            String msg = logMessage + " : Caught throwable in json serialization: " + t.getMessage();
            log(msg);
        }
    }

    private String getNewLogName() {
        return "log_" + logNameFormat.format(new Date()) + ".txt";
    }

    private String gsonify(Object toGsonify, ExclusionStrategy strategy) {
        return new GsonBuilder().addSerializationExclusionStrategy(strategy).create().toJson(toGsonify);
    }

    private Gson getGson(ExclusionStrategy strategy) {
        return strategy != null ? new GsonBuilder().addSerializationExclusionStrategy(strategy).create() : new Gson();
    }

    private Path getDataLogfile(String fileName) throws IOException {
        Path logPath = getFilename().toAbsolutePath();
        Path fsaPath = Paths.get(logPath.getParent().toString(), DATA, fileName);
        // Creates the data folder and an empty file on first use, so the file exists for both the
        // append and the truncating writes above.
        createFileIfNotExists(fsaPath.toFile());
        return fsaPath;
    }

    private void writeToFile(String text, String outputFile) {
        try {
            // The file is created before the lock is taken; only the append itself is serialized
            // across threads.
            File fout = new File(outputFile);
            createFileIfNotExists(fout);
            synchronized (this) {
                // OutputStreamWriter uses the platform default charset and newLine the platform
                // line separator, unlike the UTF-8 and "\n" used for data files. Any IOException
                // is swallowed, so a failed write loses the line without notice.
                try (FileOutputStream fos = new FileOutputStream(fout, true);
                     OutputStreamWriter out = new OutputStreamWriter(fos);
                     BufferedWriter bw = new BufferedWriter(out)) {
                    bw.write(text);
                    bw.newLine();
                }
            }
        } catch (IOException ignored) {
        }
    }

    private void createFileIfNotExists(File f) throws IOException {
        if (!f.exists()) {
            if (f.getParentFile() != null && !f.getParentFile().exists()) {
                // The results of mkdirs and createNewFile are ignored; if another thread created
                // the file first, createNewFile just returns false.
                f.getParentFile().mkdirs();
            }
            f.createNewFile();
        }
    }

    private void writeLogs(String prefix, String message) {
        log(prefix + message);
    }

    private void runWithTimeout(Runnable task) throws InterruptedException, ExecutionException, TimeoutException {
        ExecutorService executor = Executors.newCachedThreadPool();
        Future<?> future = executor.submit(task);
        try {
            // Waits at most one minute; on timeout the task is interrupted through cancel(true)
            // and the timeout is rethrown.
            future.get(1, TimeUnit.MINUTES);
        } catch (TimeoutException timeoutException) {
            future.cancel(true);
            throw timeoutException;
        } finally {
            // A new pool is created for each call and shut down here on every path, so no worker
            // thread outlives the call.
            executor.shutdownNow();
        }
    }

    private void serializeAndWrite(String logMessage, Object toGsonify) {
        final String msg = logMessage + new Gson().toJson(toGsonify);
        log(msg);
    }

    private synchronized String getCurrentTimePrefix() {
        return messagesDateFormat.format(new Date());
    }
}
