/*
 * Checks a ClasspathWriter used as a context selector over a hand-built hierarchy holding the root
 * class and one application class. A call into a root-type method with a receiver gets a context
 * keyed by the receiver's class, and an equal receiver gets the same context back. Other callees
 * and a null argument array give null. The summary marks parameter 0 only when the request names a
 * root-type method.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * ClasspathWriter as a context selector: the root type's methods get receiver-class contexts.
 */
class ClasspathWriterSelectorTest {

    @Test
    void rootTypeCalleesGoToTheContextTable() {
        ClassInfo root = new ClassInfo(SpecialMethods.ROOT);
        ClassInfo app = new ClassInfo(ReferenceKey.create(ClassLoaderReference.APPLICATION, "Lcom/x/App"));
        MethodInfo rootMethod = new MethodInfo(root, "fakeRootMethod", "()V");
        MethodInfo appMethod = new MethodInfo(app, "run", "()V");
        ClasspathWriter writer = new ClasspathWriter(new MapClassHierarchy(List.of(root, app),
                Map.of(rootMethod.getSignature(), rootMethod, appMethod.getSignature(), appMethod)));
        CallSite site = new CallSite("com.x.App.main()V", null, null);
        RequestContext request = new RequestContext(rootMethod.getSignature());

        // Index 0 of the argument array is the receiver, and its class becomes the context key.
        Filter[] previous = {new PointerNode(app)};
        ContextHandle context = writer.resolveCall(site, request, rootMethod, previous);
        assertEquals(new ClassValueHolder(app), context.get(ContextKeys.CLASS_KEY));
        // One context per receiver class.
        assertSame(context, writer.resolveCall(site, request, rootMethod, new Filter[] {new PointerNode(app)}));
        // appMethod belongs to com.x.App, not to the root type, so no context is made even with a
        // receiver.
        assertNull(writer.resolveCall(site, request, appMethod, previous));
        // A null argument array gives null rather than an exception.
        assertNull(writer.resolveCall(site, request, rootMethod, null));

        // The summary goes by the method of the request's node.
        assertEquals(Set.of(0), writer.resolveSummary(site, request).params);
        assertSame(ContextResults.EMPTY, writer.resolveSummary(site, new RequestContext(appMethod.getSignature())));
        // A signature absent from the hierarchy's method map also yields the shared empty result.
        assertSame(ContextResults.EMPTY, writer.resolveSummary(site, new RequestContext("com.x.Missing.run()V")));
    }
}
