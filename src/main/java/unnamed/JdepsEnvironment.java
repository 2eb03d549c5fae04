package unnamed;

import java.io.File;

/**
 * The jdeps of the run: checks its version, then writes the class-level DOT files of an
 * application and the dependencies it uses.
 */
public final class JdepsEnvironment {
    private final String jdepsPath;

    public JdepsEnvironment(String jdepsPath) {
        this.jdepsPath = jdepsPath;
    }

    /**
     * Runs jdeps on the application with the class path, writing one DOT file per archive into
     * dotDir (for example "app.jar.dot", "lib.jar.dot") and summary.dot.
     */
    public void generateDots(String appPath, String classPath, File dotDir) throws AnalysisException {
        final JdepsVersionChecker versionChecker = new JdepsVersionChecker(jdepsPath);
        if (!versionChecker.isSupported()) {
            throw new AnalysisException("Unsupported jdeps " + jdepsPath + ": " + versionChecker.getErrorMessage());
        }
        final AnalysisResult result = new JDepsRunner(jdepsPath, dotDir, false).analyze(appPath, classPath);
        if (!result.isSuccess()) {
            throw new AnalysisException("jdeps failed for " + appPath + ": " + result.getOutput());
        }
    }
}
