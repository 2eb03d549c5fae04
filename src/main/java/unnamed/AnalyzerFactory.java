package unnamed;

import java.util.function.Consumer;

/**
 * Creates the type analyzer of a language.
 */
public final class AnalyzerFactory {

    private AnalyzerFactory() {
    }

    /**
     * Only .NET has a type analyzer; any other language throws IllegalArgumentException.
     */
    public static DotNetTypeAnalyzer create(Language language, String outDir, Consumer<String> errorConsumer) {
        if (language != Language.DotNet) {
            throw new IllegalArgumentException("No type analyzer for " + language);
        }
        return new DotNetTypeAnalyzer(outDir, errorConsumer);
    }
}
