/*
 * Collects Rhino's errors and runtime errors as formatted strings in one set, with runtimeError
 * recording through error.
 */
package unnamed;

import java.util.HashSet;
import java.util.Set;

import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;

/**
 * Messages are kept in a set, so an identical report is stored once. Warnings are dropped.
 */
final class ScriptErrorCollector implements ErrorReporter
{
    private Set<String> messages = new HashSet<>();
    
    @Override
    public final void error(final String message, final String sourceName, final int line, final String lineSource, final int lineOffset) {
        // The key is "message: source@line: line text", e.g. "missing ;: a.js@3: var x = 1"; the
        // column offset is left out, so reports differing only by column collapse into one.
        messages.add(message + ": " + sourceName + "@" + line + ": " + lineSource);
    }
    
    @Override
    public final EvaluatorException runtimeError(final String message, final String sourceName, final int line, final String lineSource, final int lineOffset) {
        // A runtime error is stored exactly like a parse error, so the two kinds share one format
        // and one set.
        error(message, sourceName, line, lineSource, lineOffset);
        return null;
    }
    
    @Override
    public final void warning(String message, String sourceName, int line, String lineSource, int lineOffset) { }
}
