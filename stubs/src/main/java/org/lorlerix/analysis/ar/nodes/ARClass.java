// Stands in for the AR library's ARClass, which cannot be had: the members this library calls.
package org.lorlerix.analysis.ar.nodes;

/**
 * A class declaration.
 */
public class ARClass extends ARType {

    public ARClass(String name, String filepath) {
        super(name, filepath);
    }
}
