package unnamed;

/**
 * Asks the AR parser for one type of one DLL.
 */
public final class ElementQuery {
    public final String dllPath;
    public final String typeName;

    public ElementQuery(String dllPath, String typeName) {
        this.dllPath = dllPath;
        this.typeName = typeName;
    }
}
