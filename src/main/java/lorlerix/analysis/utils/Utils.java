package lorlerix.analysis.utils;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.lorlerix.agent.api.model.DependencyInfo;

import unnamed.AnalysisException;

public class Utils {

    /**
     * The canonical file of an application path that must exist.
     */
    public static File existingCanonicalFile(String path) throws IOException, AnalysisException {
        File file = new File(path).getCanonicalFile();
        if (!file.exists()) {
            throw new AnalysisException("File does not exist: " + path);
        }
        return file;
    }

    /**
     * Groups the dependencies of the trees, children included, by sha1 (null for those without
     * one), each group in the order met.
     */
    public Map<String, List<DependencyInfo>> groupBySha1(Collection<DependencyInfo> dependencies) {
        Map<String, List<DependencyInfo>> sha1ToDependencies = new HashMap<>();
        addAll(dependencies, sha1ToDependencies);
        return sha1ToDependencies;
    }

    private static void addAll(Collection<DependencyInfo> dependencies, Map<String, List<DependencyInfo>> sha1ToDependencies) {
        for (DependencyInfo dependency : dependencies) {
            sha1ToDependencies.computeIfAbsent(dependency.getSha1(), sha1 -> new LinkedList<>()).add(dependency);
            if (dependency.getChildren() != null) {
                addAll(dependency.getChildren(), sha1ToDependencies);
            }
        }
    }
}
