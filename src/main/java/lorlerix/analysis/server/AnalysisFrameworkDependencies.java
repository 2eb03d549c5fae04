package lorlerix.analysis.server;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.lorlerix.agent.api.model.DependencyInfo;

import unnamed.GraphUtils;
import unnamed.NameSet;

/**
 * The classes (or packages, namespaces) that frameworks provide, keyed by the framework's artifact
 * id. The frameworks file is plain text, one pair per line: the artifact id, white space, a class
 * name. Blank lines are skipped.
 */
public class AnalysisFrameworkDependencies {

    private final Map<String, Set<String>> artifactToClasses = new HashMap<>();

    public void readFrameworksFile(File file) throws IOException {
        for (String line : GraphUtils.readLines(file.toPath())) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length == 2) {
                artifactToClasses.computeIfAbsent(parts[0], key -> new HashSet<>()).add(parts[1]);
            } else if (!line.isBlank()) {
                throw new IOException("Invalid line in frameworks file " + file + ": " + line);
            }
        }
    }

    /**
     * The class names of the frameworks among the given dependencies.
     */
    public NameSet getFrameworkClasses(Collection<DependencyInfo> dependencies) {
        NameSet frameworkClasses = new NameSet();
        for (DependencyInfo dependency : dependencies) {
            frameworkClasses.names.addAll(artifactToClasses.getOrDefault(dependency.getArtifactId(), Collections.emptySet()));
        }
        return frameworkClasses;
    }
}
