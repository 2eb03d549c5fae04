/*
 * Exercises the GraphUtils helpers that read dependency data. modulePaths and euaArtifactIdOf
 * choose between a dependency's system path and its analysis inputs, and replaceVulnerableElements
 * renames elements inside a vulnerability. Every dependency here comes from one factory with the
 * same coordinates and sha1, so the cases differ only in system path and inputs.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.lorlerix.agent.api.model.AnalysisInputs;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.VulnerableEntity;

import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;

/**
 * GraphUtils on the data model: module paths and artifact ids of dependencies, replaced elements.
 */
class GraphUtilsDependencyTest {

    /**
     * Fixes coordinates g:native-lib:1.0 and sha1 s1. The expected error message at the end of the
     * first test spells out these four values.
     */
    private static DependencyInfo dependency(String systemPath, AnalysisInputs inputs) {
        DependencyInfo dependency = new DependencyInfo();
        dependency.setGroupId("g");
        dependency.setArtifactId("native-lib");
        dependency.setVersion("1.0");
        dependency.setSha1("s1");
        dependency.setSystemPath(systemPath);
        dependency.setAnalysisInputs(inputs);
        return dependency;
    }

    @Test
    void modulePathsAndArtifactIdFromSystemPathOrAnalysisInputs() {
        // Carries the artifact id "Lib.Package" and one module name mapped to its path. These come
        // back only when the dependency is not treated as native.
        AnalysisInputs inputs = new AnalysisInputs("Lib.Package", Map.of("Lib.dll", "/pkgs/lib/Lib.dll"));

        // A native .c dependency needs no analysis inputs.
        DependencyInfo nativeDependency = dependency("/src/lib.c", inputs);
        // "/src/lib.c" ends in ".c", so the inputs are ignored even though they are set. The
        // module map is empty and the artifact id is the dependency's own "native-lib".
        assertEquals(Map.of(), GraphUtils.modulePaths(nativeDependency));
        assertEquals("native-lib", GraphUtils.euaArtifactIdOf(nativeDependency));

        // The suffix check is case-sensitive: ".C" is not native.
        DependencyInfo packaged = dependency("/src/lib.C", inputs);
        // For "/src/lib.C" the inputs decide both results: the one-entry module map and
        // "Lib.Package".
        assertEquals(Map.of("Lib.dll", "/pkgs/lib/Lib.dll"), GraphUtils.modulePaths(packaged));
        assertEquals("Lib.Package", GraphUtils.euaArtifactIdOf(packaged));

        // With neither a system path nor inputs, neither method has anything to read from.
        DependencyInfo missingInputs = dependency(null, null);
        InvalidAnalysisInputException modulesError = assertThrows(InvalidAnalysisInputException.class, () -> GraphUtils.modulePaths(missingInputs));
        // The message embeds coordinates and sha1 in this exact layout, so changing
        // DependencyInfo's string form or the prefix breaks this check.
        assertEquals("Invalid analysis inputs: DependencyInfo@[groupId= g, artifactId= native-lib, version= 1.0, sha1= s1]", modulesError.getMessage());
        assertThrows(InvalidAnalysisInputException.class, () -> GraphUtils.euaArtifactIdOf(missingInputs));
    }

    @Test
    void replacedElementsGetIdsMinusOne() {
        // Both elements get library id 5; their ids are 11 and 12.
        AnalysisLibVulnerability vulnerability = new AnalysisLibVulnerability("s1", "lib", "CVE-1");
        vulnerability.addElement(new VulnerableElement(new VulnerableEntity("lib.A.run()V", 11, 5)));
        vulnerability.addElement(new VulnerableElement(new VulnerableEntity("lib.B.run()V", 12, 5)));

        // Each pair maps an old element name to its new one, and only lib.A is named here.
        GraphUtils.replaceVulnerableElements(vulnerability, Set.of(new Pair<>("lib.A.run()V", "lib.A.run(I)V")));

        // Collectors.toMap throws on duplicate keys, so this also fails if the replacement leaves
        // two elements with one name.
        Map<String, List<Long>> elements = vulnerability.getElements().stream()
                .collect(Collectors.toMap(VulnerableElement::getElement, e -> List.of(e.getId(), e.getLibraryId())));
        // The untouched element keeps ids 12 and 5. The replacement has the new name with -1 as
        // both id and library id.
        assertEquals(Map.of("lib.B.run()V", List.of(12L, 5L), "lib.A.run(I)V", List.of(-1L, -1L)), elements);
    }
}
