package unnamed;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Objects;

/**
 * A library module the application uses, named by the end of its path (for example "lib.jar"),
 * with the files found for it. Equality and hashing use the suffix alone, so files can be added
 * while the entry is a map key.
 */
public final class ModuleEntry {
    public final String suffix;
    private final Collection<String> files = new LinkedHashSet<>();

    public ModuleEntry(String suffix) {
        this.suffix = suffix;
    }

    public Collection<String> getFiles() {
        return files;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ModuleEntry && Objects.equals(suffix, ((ModuleEntry) o).suffix);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(suffix);
    }
}
