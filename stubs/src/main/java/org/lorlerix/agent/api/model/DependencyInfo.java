// Stands in for the agent's DependencyInfo, which cannot be had: a plain gson bean with the
// members this library calls.
package org.lorlerix.agent.api.model;

import java.util.ArrayList;
import java.util.Collection;

import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;

/**
 * One dependency of the scanned application, as the agent resolved it. Its children are the
 * dependencies it brings in; a deduped node repeats a dependency found elsewhere in the tree and
 * carries no children of its own.
 */
public class DependencyInfo {

    private String groupId;
    private String artifactId;
    private String version;
    private String type;
    private String scope;
    private String sha1;
    private String additionalSha1;
    private String fullHash;
    private String systemPath;
    private boolean deduped;
    private Collection<DependencyInfo> children = new ArrayList<>();
    private AnalysisInputs analysisInputs;
    private VulnerabilityAnalysisResult vulnerabilityAnalysisResult;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getArtifactId() {
        return artifactId;
    }

    public void setArtifactId(String artifactId) {
        this.artifactId = artifactId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getSha1() {
        return sha1;
    }

    public void setSha1(String sha1) {
        this.sha1 = sha1;
    }

    public String getAdditionalSha1() {
        return additionalSha1;
    }

    public String getFullHash() {
        return fullHash;
    }

    public String getSystemPath() {
        return systemPath;
    }

    public void setSystemPath(String systemPath) {
        this.systemPath = systemPath;
    }

    public boolean isDeduped() {
        return deduped;
    }

    public Collection<DependencyInfo> getChildren() {
        return children;
    }

    public void setChildren(Collection<DependencyInfo> children) {
        this.children = children;
    }

    public AnalysisInputs getAnalysisInputs() {
        return analysisInputs;
    }

    public void setAnalysisInputs(AnalysisInputs analysisInputs) {
        this.analysisInputs = analysisInputs;
    }

    public VulnerabilityAnalysisResult getVulnerabilityAnalysisResult() {
        return vulnerabilityAnalysisResult;
    }

    public void setVulnerabilityAnalysisResult(VulnerabilityAnalysisResult vulnerabilityAnalysisResult) {
        this.vulnerabilityAnalysisResult = vulnerabilityAnalysisResult;
    }

    /**
     * Coordinates as groupId:artifactId:version; the flow keys a dependency by this text when it
     * has no sha1.
     */
    @Override
    public String toString() {
        return groupId + ":" + artifactId + ":" + version;
    }
}
