/*
 * Decides whether extraction should run and which jar file it works from, and keeps that choice in
 * one shared enum instance. A jar set through setForcedExtractionJar overrides discovery.
 * Otherwise the jar or class directory this class was loaded from is found through its code
 * source. Extraction then applies only when that location is an existing .jar file whose name does
 * not contain either of the two excluded module names. The extraction folder is only stored and
 * returned.
 */
package lorlerix.analysis.utils;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

public enum ExtractionHelper {

    INSTANCE;

    private static final ViaLogger viaLogger = ViaLogger.getInstance();

    private Path extractionFolder;
    private boolean shouldForceExtract;
    private File forcedExtractionJar;

    ExtractionHelper() {
    }

    public boolean shouldExtract() throws URISyntaxException {
        File runningJar = getRunningJar();
        viaLogger.log("runningJar: " + runningJar.getAbsolutePath());
        // When extraction is forced, getRunningJar returns the forced jar, so that file is what
        // gets logged and the runtime check is skipped.
        return shouldForceExtract || shouldExtractRuntime(runningJar);
    }

    private boolean shouldExtractRuntime(File runningJar) {
        final String runningJarName = runningJar.getName();
        final boolean runningJarExists = runningJar.exists();
        viaLogger.log("runningJarExists: " + runningJarExists);
        // A class directory fails the suffix test, so running from unpacked classes gives false.
        return (runningJarExists && hasJarSuffix(runningJarName) && !runningJarName.contains("lorlerix-analysis-nodejs-ast") && !runningJarName.contains("lorlerix-analysis-common"));
    }

    public File getRunningJar() throws URISyntaxException {
        String runningJarPath = getRunningJarPath();
        return getExtractionJar(runningJarPath);
    }

    private String getRunningJarPath() throws URISyntaxException {
        // The URI's path is decoded ("a%20b" gives "a b") and, on Windows, looks like
        // "/C:/dir/app.jar".
        return ExtractionHelper.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
    }

    public File getExtractionJar(String path) {
        if (!shouldForceExtract) {
            return new File(getValidJarPath(path));
        }
        return forcedExtractionJar;
    }

    /**
     * Paths without the .jar suffix, such as a class directory, are returned unchanged.
     */
    private String getValidJarPath(String path) {
        return hasJarSuffix(path) ? getValidPath(path) : path;
    }

    private boolean hasJarSuffix(String path) {
        return path.toLowerCase().endsWith(".jar");
    }

    private String getValidPath(String path) {
        // Only a path that Paths.get rejects, such as the Windows form noted above, is rebuilt
        // through File's URI and normalized, which also drops "." and ".." segments.
        return isValidPath(path) ? path : getNormalizedPath(path);
    }

    public static boolean isValidPath(String path) {
        try {
            Paths.get(path);
            return true;
        } catch (InvalidPathException | NullPointerException e) {
            viaLogger.warn("invalid path: " + e.getMessage());
            return false;
        }
    }

    private String getNormalizedPath(String path) {
        return new File(path).toURI().normalize().getPath();
    }

    /**
     * Returns null until setExtractionFolder has been called.
     */
    public Path getExtractionFolder() throws URISyntaxException, IOException {
        return extractionFolder;
    }

    public void setExtractionFolder(Path extractionFolder) {
        this.extractionFolder = extractionFolder;
    }

    public void setForcedExtractionJar(Path forcedExtractionJarPath) throws IOException {
        if (forcedExtractionJarPath == null) {
            setShouldForceExtract(false);
            this.forcedExtractionJar = null;
        } else {
            setShouldForceExtract(true);
            // Canonicalizing resolves relative parts and symbolic links and may throw IOException;
            // in that case the force flag is already set but the jar field keeps its old value.
            this.forcedExtractionJar = forcedExtractionJarPath.toFile().getCanonicalFile();
        }
    }

    public void setShouldForceExtract(boolean shouldForceExtract) {
        this.shouldForceExtract = shouldForceExtract;
    }

}
