package unnamed;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Names inside archives.
 */
public final class ArchiveUtils {

    private ArchiveUtils() {
    }

    /**
     * An entry name or a class name as a dotted class name: "a/b/C.class" and "a.b.C" both give
     * "a.b.C".
     */
    public static String normalizeName(String name) {
        return StringUtils.removeEnd(name, ".class").replace('/', '.').replace('\\', '.');
    }

    /**
     * The extension in lower case without its dot: "App.EAR" gives "ear", a name without one "".
     */
    public static String archiveExtension(String fileName) {
        return FilenameUtils.getExtension(fileName).toLowerCase();
    }
}
