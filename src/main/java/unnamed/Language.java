package unnamed;

/**
 * The languages an analyzer or a scanner is created for.
 */
public enum Language {
    Python,
    DotNet
}
