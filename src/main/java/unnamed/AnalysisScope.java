package unnamed;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import com.ibm.wala.classLoader.Module;

/**
 * WALA's analysis scope: the class loaders of an analysis and the modules (JDK modules, jars,
 * class folders) each one reads.
 */
public final class AnalysisScope {
    final com.ibm.wala.ipa.callgraph.AnalysisScope wala;

    AnalysisScope(com.ibm.wala.ipa.callgraph.AnalysisScope wala) {
        this.wala = wala;
    }

    /**
     * The class loaders of the scope.
     */
    public Collection<ClassLoaderReference> getRoots() {
        return wala.getLoaders().stream().map(ClassLoaderReference::of).collect(Collectors.toList());
    }

    /**
     * The modules the loader reads, e.g. a JarFileModule per jar.
     */
    public List<Module> modulesOf(ClassLoaderReference root) {
        return wala.getModules(root.reference);
    }

    @Override
    public String toString() {
        return wala.toString();
    }
}
