// Stands in for the AR library's ARType, which cannot be had: the members this library calls.
package org.lorlerix.analysis.ar.nodes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A declaration of the AR tree (a namespace, module, variable ...; the subclasses are files,
 * classes and methods). It holds the declarations made inside it, and its scope: the names
 * declared in it.
 */
public class ARType extends AbstractRepresentationNode {

    private final List<ARType> declarations = new ArrayList<>();
    private final Set<String> scope = new HashSet<>();
    /**
     * Back-reference, left out of gson output.
     */
    private transient ARType parent;

    public ARType(String name, String filepath) {
        super(name, filepath);
    }

    /**
     * Adds a declaration made inside this node: it becomes the declaration's parent, and the
     * declaration's name enters this node's scope.
     */
    public void addDeclaration(ARType declaration) {
        declaration.parent = this;
        declarations.add(declaration);
        scope.add(declaration.getName());
    }

    public List<ARType> getDeclarations() {
        return declarations;
    }

    public ARType getParent() {
        return parent;
    }

    public Set<String> getScope() {
        return scope;
    }

    /**
     * The declarations that can hold types themselves: all but methods.
     */
    public List<ARType> getDirectSubtypes() {
        return declarations.stream()
                .filter(declaration -> !(declaration instanceof ARMethod))
                .collect(Collectors.toList());
    }

    /**
     * The class this node is or is declared in, the nearest one going up; null outside any class.
     */
    public ARClass getARClass() {
        ARType node = this;
        while (node != null && !(node instanceof ARClass)) {
            node = node.parent;
        }
        return (ARClass) node;
    }
}
