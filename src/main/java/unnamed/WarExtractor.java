package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extracts a war, or a jar: the classes (those of WEB-INF/classes for a war, all of them for a
 * jar) into "classes", the library jars of WEB-INF/lib into "lib". Classes of the frameworks
 * (nameSet, by class or package name) are not application classes and are left out.
 */
public final class WarExtractor extends AppExtractor {
    private static final String CLASSES = "WEB-INF/classes/";
    private static final String LIB = "WEB-INF/lib/";

    private final boolean extractLibraries;

    public WarExtractor(File archive, Path workDir, boolean extractLibraries, NameSet nameSet) {
        super(archive, workDir, nameSet);
        this.extractLibraries = extractLibraries;
    }

    @Override
    protected void extractEntries(ZipFile zip, Path classesDir, Map<Path, String> result) throws IOException {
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

    private boolean isFrameworkClass(String className) {
        return nameSet.names.stream().anyMatch(name -> className.equals(name) || className.startsWith(name + "."));
    }
}
