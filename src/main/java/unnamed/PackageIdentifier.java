package unnamed;

/**
 * The name and version of a Node.js package, as its package.json gives them.
 */
public final class PackageIdentifier {
    public final String name;
    public final String version;

    public PackageIdentifier(String name, String version) {
        this.name = name;
        this.version = version;
    }
}
