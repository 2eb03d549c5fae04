package unnamed;

import java.util.Set;

import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARType;

/**
 * A file the dependency scanner parsed: its tree and the types the analyzer collected from it.
 */
public final class ScanNode {
    public final ARFile file;
    public final Set<ARType> types;

    public ScanNode(ARFile file, Set<ARType> types) {
        this.file = file;
        this.types = types;
    }
}
