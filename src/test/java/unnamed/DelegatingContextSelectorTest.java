/*
 * Checks DelegatingContextSelector, which asks its primary selector first and falls back to the
 * second when the first gives no context, and merges the summaries of both. It also checks the two
 * static matcher factories. One matches a declaration's enclosing class name against a set of
 * names, and the other matches its file path against path fragments.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;
import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARMethod;

class DelegatingContextSelectorTest {

    @Test
    void primaryContextFirstElseFallbackAndSummariesMerged() {
        ClassInfo type = new ClassInfo(ReferenceKey.create(ClassLoaderReference.APPLICATION, "Lcom/x/Y"));
        Filter receiver = new PointerNode(type);
        CallSite site = new CallSite("com.x.Caller.run()V", null, null);
        RequestContext request = new RequestContext("com.x.Y.call()V");
        // GraphUtils gives contexts to flagged extended callees only; the table gives every call
        // the context of its receiver's class.
        DelegatingContextSelector selector = new DelegatingContextSelector(new GraphUtils(), new ContextTable());

        // extended(type, true) builds a flagged extended method, so GraphUtils answers and the
        // table is not consulted; the context wraps the request and the caller's signature.
        ContextHandle primary = selector.resolveCall(site, request, GraphUtilsSelectorTest.extended(type, true), new Filter[] {receiver});
        assertEquals(new ContextHandleWrapper(new ContextWrapper(request, "com.x.Caller.run()V")), primary);

        // A plain MethodInfo is not flagged, so GraphUtils gives nothing and the table's
        // receiver-class context is used.
        ContextHandle fallback = selector.resolveCall(site, request, new MethodInfo(type, "call", "()V"), new Filter[] {receiver});
        assertEquals(new ClassValueHolder(type), fallback.get(ContextKeys.CLASS_KEY));

        // Only the table reads an argument, the receiver.
        assertEquals(Set.of(0), selector.resolveSummary(site, request).params);
        // A null primary selector is rejected when the selector is built.
        assertThrows(IllegalArgumentException.class, () -> new DelegatingContextSelector(null, new ContextTable()));
    }

    @Test
    void matchersOverClassNamesAndFilePaths() {
        ARFile file = new ARFile("app.mod", "/site/lib/mod.py");
        ARClass cls = new ARClass("Foo", "/site/lib/mod.py");
        ARMethod method = new ARMethod("run", "/site/lib/mod.py");
        file.addDeclaration(cls);
        // With these links the method's enclosing class is Foo, inside the file.
        cls.addDeclaration(method);
        ARMethod function = new ARMethod("main", "/app/main.py");

        FilterMatcher byClass = DelegatingContextSelector.fromClassNames(Set.of("Foo"));
        assertTrue(byClass.matches(method));
        assertFalse(DelegatingContextSelector.fromClassNames(Set.of("Bar")).matches(method));
        // function belongs to no class, so the class matcher throws, and the message names the
        // function.
        UnsupportedOperationException noClass = assertThrows(UnsupportedOperationException.class, () -> byClass.matches(function));
        assertEquals("ARType has no ARClass: main", noClass.getMessage());

        // A path matches when it contains any fragment: /site/lib/mod.py contains /lib/, while
        // /app/main.py contains neither.
        FilterMatcher byPath = DelegatingContextSelector.fromFilePaths(Set.of("/lib/", "/other/"));
        assertTrue(byPath.matches(method));
        assertFalse(byPath.matches(function));
    }
}
