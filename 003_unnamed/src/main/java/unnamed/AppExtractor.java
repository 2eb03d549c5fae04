package unnamed;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

/**
 * Extracts an application archive for the analysis.
 */
public interface AppExtractor {

    /**
     * Extracts the application's classes into a folder; a second call finds them extracted and
     * adds nothing to result.
     *
     * @param result receives each library archive extracted, by its path inside the application
     *               (e.g. "WEB-INF/lib/a.jar"), with the path of the extracted file
     * @return the folder of the application's classes
     */
    Path extract(Map<Path, String> result) throws IOException, AnalysisException;
}
