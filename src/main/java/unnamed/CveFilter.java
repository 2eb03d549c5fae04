package unnamed;

import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARType;

/**
 * One vulnerable element of a Python library: the library version, the module and, when the
 * element names one, the file that holds the vulnerable code.
 */
public final class CveFilter {
    private final String version;
    private final String moduleName;
    /** Null when the element names the module only. */
    private final String filePath;
    private final ElementMatcher matcher;

    public CveFilter(String version, String moduleName, String filePath, ElementMatcher matcher) {
        this.version = version;
        this.moduleName = moduleName;
        this.filePath = filePath;
        this.matcher = matcher;
    }

    /**
     * A type matches when the file it is declared in belongs to the library version, lies in the
     * module and, when a file path is given, is that file. Types outside any file never match.
     */
    public boolean matches(ARType type) {
        ARType owner = type;
        while (owner != null && !(owner instanceof ARFile)) {
            owner = owner.getParent();
        }
        if (owner == null) {
            return false;
        }
        ARFile file = (ARFile) owner;
        return version.equals(file.getVersion())
                && matcher.matchesModule(moduleName, file.getName())
                && (filePath == null || matcher.matchesPath(filePath, file.getFilepath()));
    }

}
