// Stands in for the AR library's ARFile, which cannot be had: the members this library calls.
package org.lorlerix.analysis.ar.nodes;

/**
 * The root of the AR tree of one file, with the version of the library the file belongs to (null
 * for a file of the application).
 */
public class ARFile extends ARType {

    private String version;

    public ARFile(String name, String filepath) {
        super(name, filepath);
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
