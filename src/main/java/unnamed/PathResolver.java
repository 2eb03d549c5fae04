package unnamed;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import lorlerix.analysis.utils.ViaLogger;

/**
 * Finds the directory of a language's outside tools under the root paths of the run.
 */
public final class PathResolver {

    /**
     * Tries dirName, then altDirName, under each root path in order, and returns the first
     * candidate directory holding a path (relative to the candidate) that isToolPath accepts.
     * For example, root "/opt/ua" with dirName "dotNet" is taken when
     * "/opt/ua/dotNet/DotnetPrioritize/PrioritizeTypeDependency/publish" exists and isToolPath
     * accepts "DotnetPrioritize/PrioritizeTypeDependency/publish".
     */
    public Path findDirectory(List<String> rootPaths, ViaLogger logger, String language, String dirName, String altDirName,
                              Predicate<String> isToolPath) throws AnalysisException {
        for (String rootPath : rootPaths) {
            for (String name : Arrays.asList(dirName, altDirName)) {
                Path candidate = Paths.get(rootPath, name).toAbsolutePath().normalize();
                if (Files.isDirectory(candidate) && holdsToolPath(candidate, isToolPath)) {
                    logger.log(language + " tools directory: " + candidate);
                    return candidate;
                }
            }
        }
        logger.error(language + " tools directory " + dirName + " not found under " + rootPaths);
        throw new AnalysisException(language + " tools directory not found: " + dirName);
    }

    private static boolean holdsToolPath(Path directory, Predicate<String> isToolPath) throws AnalysisException {
        try (Stream<Path> paths = Files.walk(directory)) {
            return paths.anyMatch(path -> isToolPath.test(directory.relativize(path).toString()));
        } catch (IOException e) {
            throw new AnalysisException("Failed to read " + directory, e);
        }
    }
}
