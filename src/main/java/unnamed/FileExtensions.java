package unnamed;

/**
 * File name endings of the .NET analysis, in lower case: the binaries it analyzes and the native
 * libraries it leaves out.
 */
public enum FileExtensions {
    DLL_EXTENSION(".dll"),
    EXE_EXTENSION(".exe"),
    SO_EXTENSION(".so"),
    UNDERSCORE_EXTENSION("_"),
    DYLIB_EXTENSION(".dylib");

    public final String value;

    FileExtensions(String value) {
        this.value = value;
    }
}
