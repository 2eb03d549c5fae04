/*
 * Writes an analysis scope file from a classpath string and closes the jar files of a built scope.
 * It is also a ContextSelector that passes only methods declared by SpecialMethods.ROOT to a
 * private ContextTable. writeClasspathFile emits a fixed primordial header, then the classpath
 * jars kept by appendExtensionJars, then one application entry, and returns every path it listed.
 * appendPath both appends the text and records the path, so the file and the returned set list the
 * same entries. closeAllJars is also the cleanup GraphUtils runs when building the class hierarchy
 * fails.
 */
package unnamed;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.ibm.wala.classLoader.JarFileModule;

import lorlerix.analysis.utils.ViaLogger;

public final class ClasspathWriter implements ContextSelector {
    /**
     * Answers every request whose method is declared by SpecialMethods.ROOT; other requests get
     * null or an empty result without reaching it.
     */
    private final ContextTable delegate = new ContextTable();
    /**
     * Used only to turn the requesting context's node into a method in resolveSummary.
     */
    private final ClassHierarchy nodes;

    /**
     * Each line has the form "loader,Java,kind,path". Extension lines end in CRLF, and the closing
     * application line has no line break. The returned set holds the application path plus every
     * extension jar written.
     */
    public static Set<Path> writeClasspathFile(String classpath, String applicationJar, String classpathFilePath, Set<String> includedJars) {

        Set<Path> analyzedJars = new HashSet<>();
        StringBuilder classpathContent = new StringBuilder("Primordial,Java,stdlib,none\r\nPrimordial,Java,jarFile,primordial.jar.model\r\n");
        // Splits on the platform path separator, so the classpath must use ';' on Windows and ':'
        // elsewhere.
        String[] paths = classpath.split(String.valueOf(File.pathSeparatorChar));

        // Generate a filtered list of dependencies.
        appendExtensionJars(applicationJar, includedJars, classpathContent, paths, analyzedJars);

        // Only an existing regular file whose name ends in ".jar" is listed as jarFile. A
        // directory, or a path that does not exist, is listed as binaryDir.
        if (Files.isRegularFile(Paths.get(applicationJar)) && applicationJar.endsWith(".jar")) {
            appendPath(classpathContent, "Application,Java,jarFile,", Paths.get(applicationJar), analyzedJars, false);
            analyzedJars.add(Paths.get(applicationJar));
        } else {
            appendPath(classpathContent, "Application,Java,binaryDir,", Paths.get(applicationJar), analyzedJars, false);
            analyzedJars.add(Paths.get(applicationJar));
        }
        try (BufferedWriter bufferedWriter = Files.newBufferedWriter(Paths.get(classpathFilePath))) {
            bufferedWriter.write(classpathContent.toString());
        } catch (IOException exception) {
            // A write failure leaves the method as the original IOException, unchecked.
            throw sneakyThrow(exception);
        }
        return analyzedJars;
    }

    public static void appendExtensionJars(String applicationJar, Set<String> includedJars, StringBuilder classpathContent, String[] paths, Set<Path> analyzedJars) {
        for (String path : paths) {
            // An entry is kept only if its file name is that of one of includedJars and it is a
            // regular file. Example: {"/x/a.jar"} matches "a.jar" and not "ba.jar".
            if (includedJars.stream().map(jar -> new File(jar).getName()).anyMatch(new File(path).getName()::equals) && Files.isRegularFile(Paths.get(path))) {
                Path pathToJar = Paths.get(path);
                if (!new File(applicationJar).getName().equals(pathToJar.getFileName().toString())) { // Filter out the original JAR - duplicate entry otherwise.
                    appendPath(classpathContent, "Extension,Java,jarFile,", pathToJar, analyzedJars, true);
                }
            }
        }
    }

    /**
     * addNewLine is false only for the last entry, so the file has no trailing line break.
     */
    private static void appendPath(StringBuilder classpathContent, String prefix, Path pathToJar, Set<Path> analyzedJars, boolean addNewLine) {
        analyzedJars.add(pathToJar);
        classpathContent.append(prefix).append(pathToJar);
        if (addNewLine) {
            classpathContent.append("\r\n");
        }
    }

    /**
     * A null scope is ignored. Otherwise every module of every root that is a JarFileModule gets
     * one close attempt, and failures are logged, not thrown.
     */
    public static void closeAllJars(AnalysisScope scope) {
        if (scope != null) {
            List<JarFileModule> modules = scope.getRoots().stream().map(scope::modulesOf).flatMap(
                    Collection::stream).filter(m -> m instanceof JarFileModule).map(m -> (JarFileModule) m).collect(Collectors.toList());

            // Counts only the modules whose close returned true. Example: 5 jars with 1 failure
            // logs "Closed 4 jars out of 5 jars."
            long closed = modules.stream().map(ClasspathWriter::closeJar).filter(b -> b).count();
            ViaLogger.getInstance().log("Closed " + closed + " jars out of " + modules.size() + " jars.");
        }
    }

    private static boolean closeJar(JarFileModule module) {
        try {
            module.getJarFile().close();
            return true;
        } catch (Exception e) {
            // Any exception, not only IOException, is logged here and reported as false so the
            // remaining jars are still closed.
            ViaLogger.getInstance().log("could not close jar file" + ", Message:" + e.toString());
            return false;
        }
    }

    /**
     * True when the class of the method comes from the loader named like
     * ClassLoaderReference.Primordial.
     */
    public static boolean isRootClass(MethodInfo method) {
        return method.getClassInfo().getClassLoader().getName().equals(ClassLoaderReference.Primordial.name);
    }

    public ClasspathWriter(ClassHierarchy nodes) {
        this.nodes = nodes;
    }

    @Override
    public ContextHandle resolveCall
            (CallSite site, RequestContext ctx, MethodInfo callee, Filter[] previous) {
        // With no filters from the caller there is nothing to resolve, and null is returned even
        // for ROOT callees.
        if (previous == null) {
            return null;
        }
        if(callee.getDeclaringType().equals(SpecialMethods.ROOT)){
            return delegate.resolveCall(site, ctx, callee, previous);
        }
        return null;
    }

    @Override
    public ContextResult resolveSummary(CallSite site, RequestContext ctx) {
        // The method behind ctx.node may be unknown, so a null lookup falls through to the empty
        // result.
        MethodInfo method = nodes.lookupMethod(ctx.node);
        if(method != null && method.getDeclaringType().equals(SpecialMethods.ROOT)) {
            return delegate.resolveSummary(site, ctx);
        }
        return ContextResults.EMPTY;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased at runtime, so the original checked exception is thrown
        // unchanged. The RuntimeException return type lets callers write "throw sneakyThrow(e)"
        // where the compiler needs a throw.
        throw (T) thrown;
    }
}
