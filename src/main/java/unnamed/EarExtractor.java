package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;

/**
 * Extracts an ear: its modules (the wars and jars at its top level) are extracted each with a
 * WarExtractor and their classes gathered into one "classes" folder; the jars of its lib folder,
 * and those of the wars, are library archives.
 */
public final class EarExtractor extends AppExtractor {
    private static final String LIB = "lib/";

    public EarExtractor(File archive, Path workDir, NameSet nameSet) {
        super(archive, workDir, nameSet);
    }

    @Override
    protected void extractEntries(ZipFile zip, Path classesDir, Map<Path, String> result) throws IOException, AnalysisException {
        final Path modulesDir = targetDir.resolve("modules");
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
}
