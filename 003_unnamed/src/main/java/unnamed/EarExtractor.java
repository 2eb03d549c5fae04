package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Extracts an ear into {@code <workDir>/<archive name>}: its modules (the wars and jars at its
 * top level) are extracted each with a WarExtractor and their classes gathered into one
 * "classes" folder; the jars of its lib folder, and those of the wars, are library archives.
 */
public final class EarExtractor implements AppExtractor {
    private static final String LIB = "lib/";

    private final File archive;
    private final Path targetDir;
    private final NameSet nameSet;
    private boolean extracted;

    public EarExtractor(File archive, Path workDir, NameSet nameSet) {
        this.archive = archive;
        this.targetDir = workDir.resolve(FilenameUtils.getBaseName(archive.getName()));
        this.nameSet = nameSet;
    }

    @Override
    public Path extract(Map<Path, String> result) throws IOException {
        final Path classesDir = targetDir.resolve("classes");
        if (extracted && Files.isDirectory(classesDir)) {
            return classesDir;
        }
        FileUtils.deleteDirectory(targetDir.toFile());
        Files.createDirectories(classesDir);
        final Path modulesDir = targetDir.resolve("modules");
        try (ZipFile zip = new ZipFile(archive)) {
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                final ZipEntry entry = entries.nextElement();
                final String name = entry.getName();
                if (entry.isDirectory() || !(name.endsWith(".jar") || name.endsWith(".war"))) {
                    continue;
                }
                if (name.startsWith(LIB)) {
                    final Path library = targetDir.resolve(name).normalize();
                    copy(zip, entry, library);
                    result.put(Paths.get(name), library.toString());
                } else if (!name.contains("/")) {
                    final Path module = modulesDir.resolve(name).normalize();
                    copy(zip, entry, module);
                    final Map<Path, String> moduleLibraries = new HashMap<>();
                    final Path moduleClasses = new WarExtractor(module.toFile(), modulesDir, true, nameSet).extract(moduleLibraries);
                    moduleLibraries.forEach((inner, file) -> result.put(Paths.get(name).resolve(inner), file));
                    FileUtils.copyDirectory(moduleClasses.toFile(), classesDir.toFile());
                }
            }
        }
        extracted = true;
        return classesDir;
    }

    private static void copy(ZipFile zip, ZipEntry entry, Path target) throws IOException {
        Files.createDirectories(target.getParent());
        try (InputStream in = zip.getInputStream(entry)) {
            Files.copy(in, target);
        }
    }
}
