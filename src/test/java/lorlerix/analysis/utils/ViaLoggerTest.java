/*
 * With file output on in a fresh temp folder, writes to the main log and to data files, then
 * checks their contents. It also checks that a repeated error is logged and kept only once; the
 * folder is deleted at the end.
 */
package lorlerix.analysis.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

class ViaLoggerTest {

    @Test
    void writesLogAndDataFilesAndKeepsOneOfEachError() throws Exception {
        ViaLogger logger = ViaLogger.getInstance();
        logger.setNewTempPath();
        logger.setShouldWriteToFile(true);
        String details = "details in " + logger.getEUALogsDirectory();
        try {
            logger.log("plain line");
            logger.logToFile(Map.of("key", "value"), "object.json");
            logger.log("first", "lines.txt");
            logger.log("second\n", "lines.txt");
            logger.error(MessageCode.EUA250, "shown", details);
            // The same error, with the same code, text and details, a second time must not show up
            // again.
            logger.error(MessageCode.EUA250, "shown", details);

            String log = Files.readString(logger.getFilename());
            assertTrue(log.contains(" plain line\n"), log);
            // split with limit -1 keeps trailing empty parts, so the number of parts minus one is
            // the number of times details occurs, even at the very end of the log.
            assertEquals(1, log.split(details, -1).length - 1, log);
            assertTrue(log.contains("[EUA250]: " + MessageCode.UserMessages.EUA250_MSG + " shown " + details), log);
            assertEquals(1, logger.getMessages().stream()
                    .filter(new ViaMessage(details, MessageCode.EUA250, "shown")::equals).count());
            assertTrue(logger.hasErrors());

            Path data = logger.getFilename().getParent().resolve(ViaLogger.DATA);
            assertEquals("{\n  \"key\": \"value\"\n}", Files.readString(data.resolve("object.json")));
            // A newline is added after "first" but not doubled after "second\n".
            assertEquals("first\nsecond\n", Files.readString(data.resolve("lines.txt")));
        } finally {
            logger.setShouldWriteToFile(false);
            FileUtils.deleteDirectory(logger.getEUALogsDirectory().toFile());
        }
    }
}
