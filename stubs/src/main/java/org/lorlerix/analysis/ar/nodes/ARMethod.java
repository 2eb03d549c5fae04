// Stands in for the AR library's ARMethod, which cannot be had: the members this library calls.
package org.lorlerix.analysis.ar.nodes;

/**
 * A method or function declaration.
 */
public class ARMethod extends ARType {

    public ARMethod(String name, String filepath) {
        super(name, filepath);
    }
}
