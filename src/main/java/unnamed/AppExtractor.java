package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Extracts an application archive for the analysis into {@code <workDir>/<archive name>}, its
 * classes into the "classes" folder there.
 */
public abstract class AppExtractor {
    private final File archive;
    protected final Path targetDir;
    protected final NameSet nameSet;
    private boolean extracted;

    protected AppExtractor(File archive, Path workDir, NameSet nameSet) {
        this.archive = archive;
        this.targetDir = workDir.resolve(FilenameUtils.getBaseName(archive.getName()));
        this.nameSet = nameSet;
    }

    /**
     * Extracts the application's classes into a folder, emptied first; a second call finds them
     * extracted and adds nothing to result.
     *
     * @param result receives each library archive extracted, by its path inside the application
     *               (e.g. "WEB-INF/lib/a.jar"), with the path of the extracted file
     * @return the folder of the application's classes
     */
    public final Path extract(Map<Path, String> result) throws IOException, AnalysisException {
        final Path classesDir = targetDir.resolve("classes");
        if (extracted && Files.isDirectory(classesDir)) {
            return classesDir;
        }
        FileUtils.deleteDirectory(targetDir.toFile());
        Files.createDirectories(classesDir);
        try (ZipFile zip = new ZipFile(archive)) {
            extractEntries(zip, classesDir, result);
        }
        extracted = true;
        return classesDir;
    }

    /**
     * Extracts the entries of the archive: the classes into classesDir, the library archives
     * (recorded in result) beside it.
     */
    protected abstract void extractEntries(ZipFile zip, Path classesDir, Map<Path, String> result)
            throws IOException, AnalysisException;

    protected static void copy(ZipFile zip, ZipEntry entry, Path target) throws IOException {
        FileUtils.copyInputStreamToFile(zip.getInputStream(entry), target.normalize().toFile());
    }
}
