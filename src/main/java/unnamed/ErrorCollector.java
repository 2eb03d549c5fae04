/*
 * Rhino error reporter that gathers parser errors as text in a set and drops warnings, so
 * identical message, source, line and line text are kept once.
 */
package unnamed;

import java.util.HashSet;
import java.util.Set;

import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;

public final class ErrorCollector implements ErrorReporter {
    Set<String> errors;

    public ErrorCollector() {
        this.errors = new HashSet<>();
    }

    @Override
    public final void warning(String message, String sourceName, int line, String lineSource, int lineOffset) {
    }

    @Override
    public final void error(String message, String sourceName, int line, String lineSource, int lineOffset) {
        // Column is left out, e.g. "missing ; before statement: app.js@12: var a = 1 b", so two
        // errors at different columns of one line with the same message collapse.
        this.errors.add(message + ": " + sourceName + "@" + line + ": " + lineSource);
    }

    @Override
    public final EvaluatorException runtimeError(String message, String sourceName, int line, String lineSource, int lineOffset) {
        this.error(message, sourceName, line, lineSource, lineOffset);
        return null;
    }

    /**
     * Returns the field itself, so errors reported later show up in it.
     */
    public Set<String> getErrors() {
        return this.errors;
    }
}
