// Stands in for the AR library's AbstractRepresentationNode, which cannot be had: the members
// this library calls.
package org.lorlerix.analysis.ar.nodes;

/**
 * A node of the abstract representation (AR) of source or binary code: a name and the file it
 * was read from.
 */
public abstract class AbstractRepresentationNode {

    private final String name;
    private final String filepath;

    protected AbstractRepresentationNode(String name, String filepath) {
        this.name = name;
        this.filepath = filepath;
    }

    public String getName() {
        return name;
    }

    public String getFilepath() {
        return filepath;
    }
}
