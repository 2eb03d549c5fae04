package unnamed;

/**
 * Compares the parts of a Python vulnerable element with the names of a scanned file.
 */
public final class ElementMatcher {

    /**
     * A module matches itself and every module inside it: "lib" matches "lib" and "lib.mod", not
     * "library".
     */
    public boolean matchesModule(String moduleName, String fileModule) {
        return fileModule.equals(moduleName) || fileModule.startsWith(moduleName + ".");
    }

    /**
     * The element's path is relative to the folder the library is installed in, so it matches the
     * end of the file's path at a folder boundary: "lib/mod.py" matches "/sp/lib/mod.py", not
     * "/sp/mylib/mod.py". Backslashes count as slashes on both sides.
     */
    public boolean matchesPath(String filePath, String typePath) {
        String element = filePath.replace('\\', '/');
        String path = typePath.replace('\\', '/');
        return path.equals(element) || path.endsWith("/" + element);
    }
}
