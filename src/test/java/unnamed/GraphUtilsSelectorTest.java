/*
 * Tests GraphUtils in three roles: as a call-context selector, as a reader of the class held in a
 * context, and as the owner of registered caches that trimCaches empties under memory pressure.
 * The cache test builds a real class hierarchy from jars written to a temporary folder. Creating
 * that hierarchy and a DefaultSelector registers both before trimCaches runs. Its second half then
 * points the registration at another hierarchy through nodesRef and trims again.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.wala.classLoader.SyntheticMethod;
import com.ibm.wala.ipa.callgraph.impl.Everywhere;
import com.ibm.wala.types.MethodReference;
import com.ibm.wala.types.TypeReference;

/**
 * GraphUtils as a context selector, reading a context's class, and trimming registered caches.
 */
class GraphUtilsSelectorTest {
    /**
     * An application-loader class shared by the tests. It is both the declaring class of the
     * synthetic methods and the class that contexts are expected to hold.
     */
    private final ClassInfo type = new ClassInfo(ReferenceKey.create(ClassLoaderReference.APPLICATION, "Lcom/x/Y"));

    /**
     * Wraps a synthetic "make()V" on the given class. The factoryMethod flag is what makes
     * resolveCall return a context for it.
     */
    static ExtendedMethodInfo extended(ClassInfo type, boolean factoryMethod) {
        MethodReference reference = MethodReference.findOrCreate(
                TypeReference.findOrCreate(com.ibm.wala.types.ClassLoaderReference.Application, type.getName()), "make", "()V");
        ExtendedMethodInfo method = new ExtendedMethodInfo(type, new SyntheticMethod(reference, null, true, false));
        method.factoryMethod = factoryMethod;
        return method;
    }

    @Test
    void flaggedExtendedCalleesGetTheRequestWithTheCallersNode() {
        // resolveCall answers only for an extended method with the flag set. It wraps the request
        // together with the caller's method name taken from the call site.
        GraphUtils selector = new GraphUtils();
        CallSite site = new CallSite("com.x.A.m()V", null, null);
        RequestContext request = new RequestContext("com.x.Y.make()V");
        assertEquals(new ContextHandleWrapper(new ContextWrapper(request, "com.x.A.m()V")),
                selector.resolveCall(site, request, extended(type, true), new Filter[0]));
        // An unflagged extended method and a plain MethodInfo both give null, while a null callee
        // is rejected.
        assertNull(selector.resolveCall(site, request, extended(type, false), null));
        assertNull(selector.resolveCall(site, request, new MethodInfo(type, "make", "()V"), null));
        assertThrows(IllegalArgumentException.class, () -> selector.resolveCall(site, request, null, null));
        // The summary for this site and request is the shared EMPTY instance, checked by identity.
        assertSame(ContextResults.EMPTY, selector.resolveSummary(site, request));
    }

    @Test
    void computeShiftReadsTheClassKey() {
        // A pointer node of the shared class, used as the receiver filter.
        Filter receiver = new PointerNode(type);
        // A node under the key (a receiver's context), a holder (a receiver-class context), none.
        assertSame(type, GraphUtils.computeShift(new ReceiverSelector(receiver)));
        // A ContextTable call with only this receiver yields a context whose class key leads back
        // to the same ClassInfo.
        assertSame(type, GraphUtils.computeShift(new ContextTable().resolveCall(null, null, null, new Filter[] {receiver})));
        // A context holding just a request and a caller name carries no class, so the result is
        // null.
        assertNull(GraphUtils.computeShift(new ContextHandleWrapper(new ContextWrapper(new RequestContext("a.B.c()V"), "a.B.d()V"))));

        // An anonymous context value of a kind computeShift does not handle.
        ContextValue unexpected = new ContextValue() { };
        // The lambda is a context that returns that value for every key. computeShift rejects it
        // with a GraphException.
        GraphException e = assertThrows(GraphException.class, () -> GraphUtils.computeShift(key -> unexpected));
        assertTrue(e.getMessage().startsWith("Unexpected: "));
        assertThrows(IllegalArgumentException.class, () -> GraphUtils.computeShift(null));
    }

    /** trimCaches with at least 60% of the current heap in use (it acts from 50%). */
    private static void trimUnderMemoryPressure() {
        Runtime runtime = Runtime.getRuntime();
        List<byte[]> ballast = new ArrayList<>();
        // Each round adds an array of three quarters of the free heap until at least 60% is used,
        // capped at ten arrays. Example: 100 MB total with 80 MB free gives 20% use, so a 60 MB
        // array is added and use rises to about 80%, which ends the loop.
        while (1.0 - (double) runtime.freeMemory() / runtime.totalMemory() < 0.6 && ballast.size() < 10) {
            // The long size is capped a little under Integer.MAX_VALUE so the int cast never wraps
            // to a negative length.
            ballast.add(new byte[(int) Math.min(Integer.MAX_VALUE - 16, runtime.freeMemory() * 3 / 4)]);
        }
        GraphUtils.trimCaches();
        // Keeps the ballast reachable until trimCaches returns; otherwise the arrays could be
        // collected first and the heap would look free again.
        Reference.reachabilityFence(ballast);
    }

    /**
     * Writes a jar with a single entry. Closing the stream in try-with-resources finishes the jar
     * before anything reads it.
     */
    private static File jar(File jar, String entry, byte[] content) throws Exception {
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry(entry));
            out.write(content);
        }
        return jar;
    }

    @Test
    void trimCachesClearsTheRegisteredSelectorAndHierarchy(@TempDir File dir) throws Exception {
        // A hierarchy of java.lang.Object and one class of this project.
        File object = jar(new File(dir, "object.jar"), "java/lang/Object.class", Files.readAllBytes(
                FileSystems.getFileSystem(URI.create("jrt:/")).getPath("modules", "java.base", "java/lang/Object.class")));
        // ProgramPoint's compiled bytes are read as a resource beside this test class, in the same
        // package.
        File app = jar(new File(dir, "app.jar"), "unnamed/ProgramPoint.class", getClass().getResourceAsStream("ProgramPoint.class").readAllBytes());
        File scopeFile = new File(dir, "scope.txt");
        // Each scope line names loader, language, entry kind and the jar path.
        Files.writeString(scopeFile.toPath(), "Primordial,Java,jarFile," + object + "\nApplication,Java,jarFile," + app);
        // Making the hierarchy and the selector registers them.
        ClassHierarchyImpl hierarchy = GraphUtils.buildClassHierarchy(ScopeBuilder.readScope(scopeFile.getPath(), getClass().getClassLoader()));
        DefaultSelector selector = new DefaultSelector();
        // The project's class as the hierarchy loaded it. Its method holders are what the trims
        // must clear.
        ClassInfo loaded = hierarchy.lookupClass(ReferenceKey.create(ClassLoaderReference.APPLICATION, "Lunnamed/ProgramPoint"));
        List<MethodDetailsHolder> methods = loaded.getMethods().stream().filter(m -> m instanceof MethodDetailsHolder)
                .map(m -> (MethodDetailsHolder) m).collect(Collectors.toList());
        // Precondition: at least one holder exists and every holder's cache is filled. Without it,
        // the later null checks would prove nothing.
        assertTrue(!methods.isEmpty() && methods.stream().allMatch(m -> m.cache != null));
        SyntheticMethod method = new SyntheticMethod(MethodReference.findOrCreate(TypeReference.JavaLangObject, "m", "()V"), null, true, false);
        // Puts one entry in each of the selector's two caches, keyed by the method and the
        // Everywhere context, so the trim has something to drop.
        selector.state.cache.entries.cache(method, Everywhere.EVERYWHERE, null, "ir");
        selector.state.pool.entries.cache(method, Everywhere.EVERYWHERE, null, "du");

        trimUnderMemoryPressure();
        assertTrue(methods.stream().allMatch(m -> m.cache == null));
        assertNull(selector.state.cache.entries.find(method, Everywhere.EVERYWHERE, null));
        assertNull(selector.state.pool.entries.find(method, Everywhere.EVERYWHERE, null));

        // A class that is not the hierarchy's own: its method holders are cleared one by one.
        methods.forEach(MethodDetailsHolder::isIgnored); // looks the method up again
        // Its only class reports the same holder objects as its methods, so trimCaches can reach
        // them only through getMethods and not through the original hierarchy.
        ClassHierarchy other = new MapClassHierarchy(List.of(new ClassInfo(loaded.getReference()) {
            @Override
            public Collection<MethodInfo> getMethods() {
                return new ArrayList<>(methods);
            }
        }), Map.of());
        // The registration is a weak reference, so it alone does not keep this hierarchy alive.
        GraphUtils.nodesRef = new WeakReference<>(other);
        trimUnderMemoryPressure();
        assertTrue(methods.stream().allMatch(m -> m.cache == null));
        // Keeps all three reachable to the end. The weakly held registration could otherwise be
        // collected under the ballast, and the trims would find nothing.
        Reference.reachabilityFence(List.of(hierarchy, selector, other));
    }
}
