/*
 * Keeps a vulnerable element only when its method exists in the dependencies. exists first checks
 * that a class path jar holds the element's class, caching the answer per class name. Only then
 * does it look for a method matching the element in a class hierarchy that is built from the scope
 * file once, on first need. The resolve override closes the scope's jars afterwards, even on
 * failure, but only if that hierarchy was built.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.update.GlobalAnalysisResult;

/**
 * Resolves the elements in the dependencies' system paths: an element is kept when its class is in
 * one of the class path's jars and the class hierarchy of the scope file has its method.
 */
public final class SystemPathResolver extends ElementResolver {
    private final String scopeFile;
    private final String classPath;
    private ClassHierarchy classHierarchy;
    /**
     * Maps a class name to whether any class path jar holds it, so each class's jars are scanned
     * once per resolver.
     */
    private final Map<String, Boolean> classesInClassPath = new HashMap<>();

    public SystemPathResolver(String scopeFile, String workDir, GlobalAnalysisResult globalResult, ResultUpdater resultUpdater, String classPath) {
        super(globalResult, resultUpdater);
        this.scopeFile = scopeFile;
        this.classPath = classPath;
    }

    /**
     * Closes the jars of the scope once the elements are resolved.
     */
    @Override
    public void resolve(String appPath, AnalysisVulnerabilityElements elements) throws AnalysisException {
        try {
            super.resolve(appPath, elements);
        } finally {
            // The hierarchy is built only when some element passed the class path check, so there
            // may be no jars to close.
            if (classHierarchy != null) {
                ClasspathWriter.closeAllJars(classHierarchy.getScope());
            }
        }
    }

    @Override
    protected boolean exists(String element) throws AnalysisException {
        final String className = ResultMerger.className(element);
        // An element with no class part, such as "run", is rejected before any jar is opened.
        if (className.isEmpty() || !classesInClassPath.computeIfAbsent(className, this::isInClassPath)) {
            return false;
        }
        // Only the application loader is searched; "lib.Vuln" becomes its internal type name
        // through ClassNameUtil.toTypeName.
        final ClassInfo classInfo = getClassHierarchy().lookupClass(
                ReferenceKey.create(ClassLoaderReference.APPLICATION, ClassNameUtil.toTypeName(className)));
        return classInfo != null && classInfo.getMethods().stream()
                .anyMatch(method -> ResultMerger.matches(element, method.getSignature()));
    }

    private boolean isInClassPath(String className) {
        // "lib.Vuln" becomes "lib/Vuln.class", the entry name inside a jar.
        final String entry = className.replace('.', '/') + ".class";
        return Arrays.stream(classPath.split(File.pathSeparator)).anyMatch(jar -> {
            try (ZipFile zip = new ZipFile(jar)) {
                return zip.getEntry(entry) != null;
            } catch (IOException e) {
                // A jar that cannot be opened counts as not holding the class, and the remaining
                // jars are still tried.
                return false;
            }
        });
    }

    private ClassHierarchy getClassHierarchy() throws AnalysisException {
        // A failed scope read leaves the field null, so the next call tries the build again.
        if (classHierarchy == null) {
            try {
                classHierarchy = GraphUtils.buildClassHierarchy(ScopeBuilder.readScope(scopeFile, SystemPathResolver.class.getClassLoader()));
            } catch (IOException e) {
                throw new AnalysisException("Failed to read the scope file " + scopeFile, e);
            }
        }
        return classHierarchy;
    }
}
