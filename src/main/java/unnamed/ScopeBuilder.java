package unnamed;

import java.io.IOException;
import java.io.InputStream;

import com.ibm.wala.core.util.config.AnalysisScopeReader;
import com.ibm.wala.util.config.FileOfClasses;

/**
 * Reads scope files, WALA's format that ClasspathWriter writes: one line per entry,
 * "loader,Java,kind,value", e.g. "Application,Java,jarFile,/app/a.jar". A "stdlib" line adds the
 * JDK's modules and a relative "jarFile" value is looked up as a resource of the given class
 * loader (as "primordial.jar.model", WALA's models of some JDK classes).
 */
public final class ScopeBuilder {

    /**
     * WALA's standard Java exclusions (java.awt, javax.swing, sun.*, com.sun.*, jdk.*, ...), a
     * resource of WALA's jar. Their classes are not loaded, which keeps the JDK part small.
     */
    private static final String EXCLUSIONS = "Java60RegressionExclusions.txt";

    private ScopeBuilder() {
    }

    /**
     * The scope of the call graph analysis; see readScope.
     */
    public static AnalysisScope buildScope(String scopeFile, ClassLoader classLoader) throws IOException {
        return readScope(scopeFile, classLoader);
    }

    /**
     * Reads the scope file, excluding the classes of WALA's standard Java exclusions.
     *
     * @param classLoader finds the relative jar names of the file
     */
    public static AnalysisScope readScope(String scopeFile, ClassLoader classLoader) throws IOException {
        final com.ibm.wala.ipa.callgraph.AnalysisScope scope = AnalysisScopeReader.instance.readJavaScope(scopeFile, null, classLoader);
        try (InputStream exclusions = AnalysisScopeReader.class.getClassLoader().getResourceAsStream(EXCLUSIONS)) {
            scope.setExclusions(new FileOfClasses(exclusions));
        }
        return new AnalysisScope(scope);
    }
}
