package lorlerix.analysis.vulnerabilities;

import lorlerix.via.api.vulnerability.mapping.VulnerableElement;

/**
 * A vulnerable element the analysis could not find or read in its library, written to
 * bad_elements.json; with the errors met while parsing its source, if any.
 */
public class BadElement {

    private final VulnerableElement element;
    private final String artifactId;
    private final String vulnerability;
    private final String sha1;
    private String parseError;
    private String syntaxError;

    public BadElement(VulnerableElement element, String artifactId, String vulnerability, String sha1) {
        this.element = element;
        this.artifactId = artifactId;
        this.vulnerability = vulnerability;
        this.sha1 = sha1;
    }

    public VulnerableElement getElement() {
        return element;
    }

    public void setParseError(String parseError) {
        this.parseError = parseError;
    }

    public void setSyntaxError(String syntaxError) {
        this.syntaxError = syntaxError;
    }

    @Override
    public String toString() {
        return element + " of " + artifactId + " (" + sha1 + ") " + vulnerability;
    }
}
