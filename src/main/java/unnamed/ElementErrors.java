package unnamed;

/**
 * The errors met while parsing the source of a vulnerable element: the message of a parse that
 * failed, and the syntax errors reported.
 */
public final class ElementErrors {

    public final String parseError;
    public final String syntaxError;

    public ElementErrors(String parseError, String syntaxError) {
        this.parseError = parseError;
        this.syntaxError = syntaxError;
    }
}
