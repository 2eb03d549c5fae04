package unnamed;

import java.util.Collection;
import java.util.Collections;

/**
 * A class of the analysis. Built from its reference alone it knows no methods and is neither an
 * interface nor abstract; the classes of a class hierarchy (ClassDetail) know what WALA loaded.
 */
public class ClassInfo {
    private final ReferenceKey reference;

    public ClassInfo(ReferenceKey reference) {
        this.reference = reference;
    }

    public ReferenceKey getReference() {
        return reference;
    }

    /**
     * The internal name, e.g. "Lcom/x/Y".
     */
    public String getName() {
        return reference.getName();
    }

    /**
     * The methods the class declares and those it inherits.
     */
    public Collection<MethodInfo> getMethods() {
        return Collections.emptyList();
    }

    public boolean isInterface() {
        return false;
    }

    public boolean isAbstract() {
        return false;
    }

    public ClassLoaderReference getClassLoader() {
        return reference.getClassLoader();
    }

    /**
     * True for an array type, whose allocations carry a length known where they happen.
     */
    public boolean hasKnownValue() {
        return getName().startsWith("[");
    }
}
