package lorlerix.analysis.utils;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

/**
 * Gives a new folder, under the system temp folder, for the logs of one analysis.
 */
public class TempPathProvider {

    public Path getTempPath() {
        return Paths.get(System.getProperty("java.io.tmpdir"), "eua", "logs_" + UUID.randomUUID());
    }
}
