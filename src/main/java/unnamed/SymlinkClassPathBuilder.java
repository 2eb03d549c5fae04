package unnamed;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Replaces a class path with one directory holding a symlink per entry.
 */
public final class SymlinkClassPathBuilder extends JDepsRunner {

    public SymlinkClassPathBuilder(String jdepsPath, File baseFile, boolean multiRelease) {
        super(jdepsPath, baseFile, multiRelease);
    }

    @Override
    protected final String adjustClassPath(String classPath) {
        try {
            File symlinkDir;
            JDepsRunner.prepareDirectory(
                    (symlinkDir = Paths.get(this.baseFile.getParent(), "cp_symlinks").toFile()).getCanonicalPath());
            // Entries are deduplicated, and each link is named by the entry's file name. Two
            // entries with the same name in different directories get only one link, whichever
            // comes first. An existing link is never replaced. A relative entry is linked by its
            // absolute path, as the working directory resolves it.
            for (File entry : Arrays.stream(classPath.split(String.valueOf(File.pathSeparatorChar)))
                    .map(File::new).collect(Collectors.toSet())) {
                Path link;
                if (!(link = Paths.get(symlinkDir.getCanonicalPath(), entry.getName())).toFile().exists()) {
                    Files.createSymbolicLink(link, entry.toPath().toAbsolutePath());
                }
            }

            // jdeps reads the jars in a folder given as "folder/*".
            return symlinkDir.getPath() + File.separator + "*";
        } catch (Exception e) {
            // Any failure, including a file system without symlink support, surfaces unchecked.
            throw new RuntimeException("Couldn't create class-paths directory with symlinks", e);
        }
    }
}
