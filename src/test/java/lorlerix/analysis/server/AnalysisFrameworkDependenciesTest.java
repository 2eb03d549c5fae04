/*
 * Checks that a frameworks file, read line by line into an artifact id and a class or package
 * name, gives getFrameworkClasses the names of just the dependencies passed in.
 */
package lorlerix.analysis.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.agent.api.model.DependencyInfo;

class AnalysisFrameworkDependenciesTest {

    @TempDir
    Path dir;

    private static DependencyInfo dependency(String artifactId) {
        DependencyInfo dependency = new DependencyInfo();
        dependency.setArtifactId(artifactId);
        return dependency;
    }

    @Test
    void frameworkClassesOfTheDependencies() throws Exception {
        // Fields may be split by spaces or a tab and padded with whitespace, a blank line is
        // skipped, and one artifact may have several lines.
        File file = Files.writeString(dir.resolve("frameworks.txt"),
                "spring-core org.springframework.core\n"
                        + "  spring-core\torg.springframework.util  \n"
                        + "\n"
                        + "guava com.google.common\n").toFile();
        List<DependencyInfo> dependencies = List.of(dependency("spring-core"), dependency("commons-io"));

        AnalysisFrameworkDependencies frameworks = new AnalysisFrameworkDependencies();
        // Before any file is read, no names are known.
        assertEquals(Set.of(), frameworks.getFrameworkClasses(dependencies).names);
        frameworks.readFrameworksFile(file);
        // guava has a line but is no dependency; commons-io is a dependency without a line and
        // adds nothing.
        assertEquals(Set.of("org.springframework.core", "org.springframework.util"),
                frameworks.getFrameworkClasses(dependencies).names);
    }

    @Test
    void lineWithoutClassNameIsRefused() throws Exception {
        File file = Files.writeString(dir.resolve("frameworks.txt"), "spring-core\n").toFile();
        assertThrows(IOException.class, () -> new AnalysisFrameworkDependencies().readFrameworksFile(file));
    }
}
