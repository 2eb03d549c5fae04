package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Extracts a war, or a jar, into {@code <workDir>/<archive name>}: the classes (those of
 * WEB-INF/classes for a war, all of them for a jar) into "classes", the library jars of
 * WEB-INF/lib into "lib". Classes of the frameworks (nameSet, by class or package name) are not
 * application classes and are left out.
 */
public final class WarExtractor implements AppExtractor {
    private static final String CLASSES = "WEB-INF/classes/";
    private static final String LIB = "WEB-INF/lib/";

    private final File archive;
    private final Path targetDir;
    private final boolean extractLibraries;
    private final NameSet nameSet;
    private boolean extracted;

    public WarExtractor(File archive, Path workDir, boolean extractLibraries, NameSet nameSet) {
        this.archive = archive;
        this.targetDir = workDir.resolve(FilenameUtils.getBaseName(archive.getName()));
        this.extractLibraries = extractLibraries;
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
        try (ZipFile zip = new ZipFile(archive)) {
            final boolean isWar = zip.getEntry(CLASSES) != null || zip.stream().anyMatch(e -> e.getName().startsWith(CLASSES));
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                final ZipEntry entry = entries.nextElement();
                final String name = entry.getName();
                if (entry.isDirectory()) {
                    continue;
                }
                if (name.endsWith(".class") && (!isWar || name.startsWith(CLASSES))) {
                    final String classFile = isWar ? name.substring(CLASSES.length()) : name;
                    if (!isFrameworkClass(ArchiveUtils.normalizeName(classFile))) {
                        copy(zip, entry, classesDir.resolve(classFile));
                    }
                } else if (extractLibraries && name.startsWith(LIB) && name.endsWith(".jar")) {
                    final Path library = targetDir.resolve("lib").resolve(name.substring(LIB.length()));
                    copy(zip, entry, library);
                    result.put(Paths.get(name), library.toString());
                }
            }
        }
        extracted = true;
        return classesDir;
    }

    private boolean isFrameworkClass(String className) {
        return nameSet.names.stream().anyMatch(name -> className.equals(name) || className.startsWith(name + "."));
    }

    private static void copy(ZipFile zip, ZipEntry entry, Path target) throws IOException {
        final Path normalized = target.normalize();
        Files.createDirectories(normalized.getParent());
        try (InputStream in = zip.getInputStream(entry)) {
            Files.copy(in, normalized);
        }
    }
}
