/*
 * Static helpers used around call-graph construction. They assemble a chain of context selectors
 * from analysis options, read the class stored in a context, make insertion-ordered maps and sets,
 * and run checks that throw GraphException. They also wrap traversals, read and write streams and
 * files, and look up dependency inputs. Building the class hierarchy logs its warnings whether it
 * succeeds or fails, and on failure closes the scope's jars through ClasspathWriter. The two
 * public weak references are shared static state that trimCaches reads to empty selector and
 * per-class caches once the heap is at least half used. As a ContextSelector itself, it gives a
 * context only to factory-method calls and never a summary.
 */
package unnamed;

import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.lorlerix.agent.api.model.AnalysisInputs;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.VulnerableEntity;
import org.lorlerix.analysis.ar.nodes.ARType;

import lorlerix.analysis.utils.ViaLogger;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;

/**
 * util methods
 */
public final class GraphUtils implements ContextSelector {

    /**
     * Read by trimCaches. Being weak, it does not keep the selector alive, and once the referent
     * is collected trimCaches skips that part.
     */
    public static WeakReference<DefaultSelector> stateRef;

    /**
     * Read by trimCaches to reach every class for cache clearing. The hierarchy can still be
     * collected while this is set.
     */
    public static WeakReference<ClassHierarchy> nodesRef;


	/**
	 * Each enabled step wraps the selector built so far as the second argument of a new
	 * CompositeSelector, so later steps sit outside earlier ones. Example with maxDepth 2 and
	 * neither skip flag: Cache, then Exception, then Thread, then Noop, then the Reflection/Scope
	 * pair, then Limit, then Base. A null options throws IllegalArgumentException.
	 */
	public static PipelineSelector buildPipeline
	(ClassHierarchy nodes, AnalysisOptions options,
		ContextCache cache)
	{
		if (options == null) {
			throw new IllegalArgumentException("null options");
		}
		PipelineSelector selector = new BaseSelector();
		if (options.settings.maxDepth > 0) {
			 selector = new CompositeSelector(
				new LimitSelector(options, cache),
				selector);
		 }
		if (! options.settings.skipTypeSelection) {
			 PipelineSelector tpick = new CompositeSelector(
				 new ReflectionSelector(), new ScopeSelector(nodes));
			 selector = new CompositeSelector(new NoopSelector(),
				new CompositeSelector(tpick, selector));
		}
		if (! options.settings.skipSummary) {
			 PipelineSelector ex = new ExceptionSelector();
			 PipelineSelector summary = new ThreadSelector();
			 selector =
				new CompositeSelector(ex, new CompositeSelector
				(summary, selector));
		}
		// The cache layer is added only when both the type-selection and summary layers were
		// added.
		if (! options.settings.skipTypeSelection &&
			! options.settings.skipSummary) {
			 selector = new CompositeSelector(new CacheSelector(), selector);
		 }
		return selector;
	}

    // Extracts the class stored under the class key of the context
    public static ClassInfo computeShift(ContextHandle c) {
        if (c == null) {
            throw new IllegalArgumentException("c is null");
        }
        // The value may be stored as either of two holder types, and both are unpacked below.
        ContextValue v = c.get(ContextKeys.CLASS_KEY);
        if (v == null) {
            return null;
        }
        if (v instanceof ClassValueHolder) {
            return ((ClassValueHolder) v).classInfo;
        }

        if (v instanceof Filter) {
            return ((Filter) v).getClassInfo();
        }
        // fail always throws GraphException, so the null after it is only there for the compiler.
        fail("Unexpected: " + v.getClass());
        return null;
    }

    /**
     * The result is a LinkedHashMap typed as HashMap, so iteration follows insertion order. newSet
     * and the two copy methods do the same for their inputs.
     */
    public static <K, V> HashMap<K, V> newMap(int size) {
        return new LinkedHashMap<K, V>(size);
    }

    public static <K, V> HashMap<K, V> copyMap(Map<K, V> t) {
        if (t == null) {
            throw new IllegalArgumentException("null t");
        }
        return new LinkedHashMap<K, V>(t);
    }

    public static <T> HashSet<T> newSet(int size) {
        return new LinkedHashSet<T>(size);
    }

    public static <T> HashSet<T> copySet(Collection<T> s) {
        if (s == null) {
            throw new IllegalArgumentException("null s");
        }
        return new LinkedHashSet<T>(s);
    }

    /**
     * Both overloads throw the unchecked GraphException when cond is false, with or without a
     * message.
     */
    public static void checkState(boolean cond, String message) {
        if (! cond) {
            throw new GraphException(message);
        }
    }

    public static void checkState(boolean cond) {
        if (! cond) {
            throw new GraphException();
        }
    }

    public static void fail(String message) {
        throw new GraphException(message);
    }

    public static <T> TraversalIterable<T> wrapIterable(TraversalIterable<T> ti) {
        return new IterableTraversalAdapter<T>(ti);
    }

    /**
     * Traversals that are also TraversalIterable get the iterable adapter, so that capability is
     * kept. All others get the plain adapter.
     */
    public static <T> Traversal<T> wrapCollection(Traversal<T> t) {
        if (t instanceof TraversalIterable) {
            return new IterableTraversalAdapter<T>((TraversalIterable) t);
        }
        return new TraversalAdapter<T>(t);
    }

    /**
     * Collects every element the traversal yields from c's elements, removing duplicates and
     * keeping first-seen order.
     */
    public static <T> Set<T> collectAll
	(Traversal<T> traversal, Collection<? extends T> c) {
        if (c == null) {
            throw new IllegalArgumentException("C is null");
        }
        Set<T> rval = new LinkedHashSet<T>();
        Iterator<T> it = iterate(traversal, c.iterator());
        while (it.hasNext()) {
            rval.add(it.next());
        }
        return rval;
    }

    public static <T> TraversalIterator<T> iterate(Traversal<T> traversal, Iterator<? extends T> it) {
        if (it == null) {
            throw new IllegalArgumentException("null ie");
        }
        if (traversal instanceof TraversalIterable) {
            return new IterableTraversalIterator<T>((TraversalIterable) traversal, it);
        }
        return new TraversalIteratorImpl<T>(traversal, it);
    }

    /**
     * Counts set bits by summing within 2-bit, then 4-bit, then 8-bit groups and folding the byte
     * sums together. The final mask keeps 6 bits because the count is at most 32. Example: 4096
     * gives 1, and 7 gives 3.
     */
    public static int bitCount(int i) {
        i = i - ((i >>> 1) & 0x55555555);
        i = (i & 0x33333333) + ((i >>> 2) & 0x33333333);
        i = (i + (i >>> 4)) & 0x0f0f0f0f;
        i = i + (i >>> 8);
        i = i + (i >>> 16);
        return (i & 0x3f);
    }

    public static byte[] readAllBytes(InputStream in) {
        if (in == null) {
            throw new IllegalArgumentException("in == null");
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            // Each pass sizes a buffer to what available() reports and keeps only the count that
            // read returned. The loop ends when available() reports 0.
            while (in.available() > 0) {
                byte[] l = new byte[in.available()];
                buf.write(l, 0, in.read(l));
            }
        }
        catch (IOException exn) {
            throw sneakyThrow(exn);
        }
        return buf.toByteArray();
    }

    /**
     * Writes the streams into target one after another in argument order, replacing any existing
     * content, and closes each one after draining it. With no streams the file ends up empty.
     */
    public static File copyToFile(File target, InputStream... inputs) {
        try (FileOutputStream out = new FileOutputStream(target)) {
            int bytesRead;
            byte[] buf = new byte[1024];
            for (InputStream in : inputs) {
                while ((bytesRead = in.read(buf)) != -1) {
                    out.write(buf, 0, bytesRead);
                }
                in.close();
            }
            return target;
        } catch (IOException exn) {
            // An IOException from any stream or from the file leaves unchecked, after the
            // try-with-resources has closed the output.
            throw sneakyThrow(exn);
        }
    }

    // Returns log2(4096)
    public static int addressBits() {
        // The loop below only ends on a power of two, so a single set bit is checked first.
        if (GraphUtils.bitCount(4096) != 1) {
            throw new IllegalArgumentException();
        }
        int ash = 0;
        int rval = 1;
        // rval doubles as ash increases and reaches 4096 after 12 shifts, so 12 is returned.
        while (ash < 31) {
            if (rval == 4096) {
                return ash;
            }
            ash++;
            rval <<= 1;
        }
        throw new GraphException();
    }

    /**
     * Places id in the high 32 bits and ORs offset into the low 32 bits. offset must be
     * non-negative, because a negative int is sign-extended and its ones fill the high half.
     * Example: pack(1, 5) is 4294967301.
     */
    public static long pack(int id, int offset) {
        return (long) id << 32 | offset;
    }
    public static Object softRef(Object ref) {
        return new SoftReference(ref);
    }
    /**
     * Returns null for a null argument and the referent otherwise, which is null once the GC has
     * cleared it. A non-SoftReference argument throws IllegalArgumentException.
     */
    public static Object softGet(Object soft) {
        if (soft == null) {
            return null;
        }
        return avoidCast(java.lang.ref.SoftReference.class, soft).get();
    }

    private static <T> T avoidCast(Class<T> tClass, Object soft) {
        if (! tClass.isInstance(soft)) {
            throw new IllegalArgumentException("not ( reference instanceof " + tClass.getName() + " ) ");
        }
        return (T) soft;
    }

    public static void trimCaches() {
        // Does nothing below half the heap in use. Example: 800 MB total with 300 MB free is
        // 0.625, so caches are cleared.
        if (usedHeapFraction() < 0.5F) {
            return;
        }
        Selector selector = null;
        if (stateRef != null) {
            selector = stateRef.get();
        }
        if (selector != null) {
            selector.state.cache.clear();
            selector.state.pool.clear();
        }
        ClassHierarchy nodes = null;
        if (nodesRef != null) {
            nodes = nodesRef.get();
        }
        if (nodes != null) {
            for (ClassInfo type : nodes) {
                // Classes of this kind clear their own caches. For every other class, each method
                // of the holder kind has its cache field set to null.
                if (type instanceof ClassDetail) {
                    ((ClassDetail) type).clearCaches();
                } else {
                    for (MethodInfo method : type.getMethods()) {
                        if (method instanceof MethodDetailsHolder) {
                            ((MethodDetailsHolder) method).cache = null;
                        }
                    }
                }
            }
        }
    }

    private static float usedHeapFraction() {
        // Measured against the currently committed heap (totalMemory), not the maximum the JVM may
        // grow to.
        return 1.0F - (float) Runtime.getRuntime().freeMemory() / Runtime.getRuntime().totalMemory();
    }



    /**
     * Walks from v up the parent chain and returns the first type whose non-null scope contains g,
     * or null if none does.
     */
    public static ARType findScopeOwner(ARType v, String g) {
        while (v != null) {
            var vScope = v.getScope();
            if (vScope != null && vScope.contains(g)) {
                return v;
            }
            v = v.getParent();
        }
        return null;
    }

    /**
     * Gives a context only for extended callees that are factory methods. The cast relies on isExtended
     * meaning the callee is an ExtendedMethodInfo.
     */
    @Override
    public ContextHandle resolveCall
	(CallSite site, RequestContext ctx, MethodInfo callee, Filter[] previous)
	{
        if (callee == null) {
            throw new IllegalArgumentException("callee is null");
        }
        if (callee.isExtended()) {
            var extendedMethod = (ExtendedMethodInfo) callee;
            if (extendedMethod.factoryMethod) {
                // The new context wraps the caller's context together with the node of the call
                // site.
                return new ContextHandleWrapper(new ContextWrapper(ctx, site.getNode()));
            }
        }
        return null;
    }

    @Override

    public ContextResult resolveSummary(CallSite site, RequestContext ctx) {
        return ContextResults.EMPTY;
    }

    /**
     * Matches by identity (==) in successor order. Example: with successors [a, b, c], b gives 1.
     * A node that is not a successor throws GraphException.
     */
    public static <I, T extends IndexedNode<I>> int indexOf(NodeIndex<I, T> outgoing, T caller, T to) {
        var index = 0;
        for (var nextCalleeNode : IterableUtil.iterable(outgoing.successors(caller))) {
            if (nextCalleeNode == to) {
                return index;
            }
            index++;
        }
        throw new GraphException();
    }

    /**
     * Sized up front to hold both lists; the xs elements come first, then the ys elements.
     */
    public static <T> List<T> concat(List<? extends T> xs, List<? extends T> ys) {
        List<T> ret = Lists.newArrayListWithCapacity(xs.size() + ys.size());
        ret.addAll(xs);
        ret.addAll(ys);
        return ret;
    }

    public static boolean isWindows() {
        // A substring test on the lowercased os.name property.
        return System.getProperty("os.name").toLowerCase().contains("win");
    }

    public static String canonicalPathOf(String s) {
        return canonicalPath(new File(s));
    }

    /**
     * An IOException becomes an unchecked RuntimeException that names the path.
     */
    public static String canonicalPath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            throw new RuntimeException("Couldn't get canonical path for: " + file.getPath());
        }
    }

    public static <T> T pickByOs(T win, T default0) {
        return isWindows() ? win
                : default0;
    }

    /**
     * Compares canonical forms, so "dir/../a.txt" and an absolute path to the same file are equal.
     * If either path cannot be canonicalized, a RuntimeException is thrown.
     */
    public static boolean sameFile(File first, File second) {

        String firstPath = canonicalPath(first);
        String secondPath = canonicalPath(second);
        return firstPath.equals(secondPath);
    }

    /** Builds the class hierarchy of the analysis scope. */
    public static ClassHierarchyImpl buildClassHierarchy(AnalysisScope scope) throws AnalysisException {
        try {
            ViaLogger.getInstance().log("start making cha ... ");
            // The null check is inside the try, so its IllegalArgumentException still passes
            // through the finally and the warnings are logged.
            if (scope == null) {
                throw new IllegalArgumentException("null scope");
            }
            return new ClassHierarchyImpl(scope, new ContextStore(null), new ConcurrentHashMap<>());
        } catch (ClassHierarchyException e) {
            // Jars opened while building the failed hierarchy are closed before the failure is
            // wrapped in AnalysisException.
            ClasspathWriter.closeAllJars(scope);
            throw new AnalysisException("fail to make cha", e);
        } finally {
            logCallGraphWarnings();
            ViaLogger.getInstance().log("end  making cha");
        }
    }

    private static void logCallGraphWarnings() {
        // Every warning becomes one line. The file entry is written only when at least one warning
        // exists.
        Iterator<ChaWarning> warnings = ChaWarnings.warnings();
        StringBuilder sb = new StringBuilder();
        while (warnings.hasNext()){
            ChaWarning warning = warnings.next();
            String message = warning.message();
            sb.append("CHA warning: ").append(message).append(System.lineSeparator());
        }
        String warningStr = sb.toString();
        if(!warningStr.isEmpty()){
            ViaLogger logger = ViaLogger.getInstance();
            logger.log("Warnings of building CHA are logged in cha_warnings.txt");
            logger.log(warningStr, "cha_warnings.txt");
        }
    }

    /** creates chaBuilder according to the given config, to rough or regular analysis */
    public static ChaBuilder createAnalysis(Map<String, Set<String>> invokeEdges,
                                            Map<String, Integer> nodeToId,
                                            AnalysisConfig config,
                                            ContextFilter contextFilter) {
        ChaBuilder chaBuilder;
        // The rough builder is chosen only when the mode equals MODE_DEFAULT and the level code
        // equals that of RoughAnalysis. Every other combination gets the regular builder with the
        // same limits.
        if (config.mode.equals(AnalysisConfig.MODE_DEFAULT) && config.level.code == AnalysisLevel.RoughAnalysis.code) {
            chaBuilder = new RoughChaBuilder(invokeEdges, nodeToId, computeNodeLimit(config), computeEdgeLimit(config), contextFilter);
        } else {
            chaBuilder = new ChaBuilder(invokeEdges, nodeToId, computeNodeLimit(config), computeEdgeLimit(config), contextFilter);
        }
        return chaBuilder;

    }



    /**
     * Yields 90,000 for every config, and computeEdgeLimit likewise yields 200,000.
     */
    private static int computeNodeLimit(AnalysisConfig config) {
        Limits l = config.limits();
        return 90 *1000;
    }

    private static int computeEdgeLimit(AnalysisConfig config) {
        Limits l = config.limits();
        return 200*1000;


    }
    /**
     * Creates the path and any missing parents if nothing exists there. An existing path is
     * returned as is, even if it is a plain file.
     */
    public static File ensureDirectory(String path) {
        File directory = new File(path);
        if (!directory.exists())
            directory.mkdirs();
        return directory;
    }
    public static String stripWhitespace(String response) {
        // Removes only CR, LF, tab and space. Example: "a b\r\n" becomes "ab".
        return response.replaceAll("[\r\n\t ]", "");
    }
    public static List<String> readLines(Path path) {
        List<String> lines = new ArrayList<>();
        // FileReader decodes with the platform default charset. Returned lines do not include
        // their terminators.
        try (BufferedReader reader = new BufferedReader(new FileReader(path.toFile().getCanonicalPath()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
        return lines;
    }
    public static Map<String, String> modulePaths(DependencyInfo moduleDependency) {
        Map<String, String> modulePaths;
        // A dependency whose system path ends in ".c" gets an empty map. Any other dependency must
        // carry analysis inputs, or InvalidAnalysisInputException is thrown with its coordinates.
        if (hasNativeSystemPath(moduleDependency)) {
            modulePaths = new HashMap<>();
        } else {
            AnalysisInputs analysisInputs = moduleDependency.getAnalysisInputs();
            if (analysisInputs != null) {
                modulePaths = analysisInputs.getModulesToPaths();
            } else {
                throw new InvalidAnalysisInputException(describeDependency(moduleDependency));
            }
        }
        return modulePaths;
    }
    /**
     * Follows the same split as modulePaths: a ".c" system path gives the dependency's own
     * artifactId, and any other dependency needs analysis inputs.
     */
    public static String euaArtifactIdOf(DependencyInfo dependency) {
        String value;
        if (hasNativeSystemPath(dependency)) {
            value = dependency.getArtifactId();
        } else {
            AnalysisInputs analysisInputs = dependency.getAnalysisInputs();
            if (analysisInputs != null) {
                value = analysisInputs.getEuaArtifactId();
            } else {
                throw new InvalidAnalysisInputException(describeDependency(dependency));
            }
        }
        return value;
    }
    private static boolean hasNativeSystemPath(DependencyInfo dependency) {
        String systemPath = dependency.getSystemPath();
        // A null system path counts as false, not as an error.
        return systemPath != null && systemPath.endsWith(".c");
    }
    private static String describeDependency(DependencyInfo dependency) {
        return "DependencyInfo@" +
                "[groupId= " + dependency.getGroupId() +
                ", artifactId= " + dependency.getArtifactId() +
                ", version= " + dependency.getVersion() +
                ", sha1= " + dependency.getSha1() +
                "]";
    }



    /** Handles library's removed or changed elements - changes their ids to '-1'. */
    public static void replaceVulnerableElements(AnalysisLibVulnerability vulnerability,
                                                 Set<Pair<String, String>> elementsToReplace) {

        // For each pair, the element with the first name is removed and one with the second name
        // is added with both numbers set to -1. Example: (p.A.m, p.A.n) replaces p.A.m with p.A.n.
        for (Pair<String, String> elementToReplace : elementsToReplace) {
            String prevElementFullName = elementToReplace.first;
            String newElementFullName = elementToReplace.second;
            vulnerability.removeElementWithName(prevElementFullName);
            VulnerableEntity newEntity = new VulnerableEntity(newElementFullName, -1, -1);
            vulnerability.addElement(new VulnerableElement(newEntity));
        }
    }

    /**
     * Case-insensitive. Example: "Extension", the first field of ClasspathWriter's extension
     * lines, gives "library", and any unmatched word gives "unknown".
     */
    public static String toDependencyType(String extension) {
        if (extension.equalsIgnoreCase("application")) {
            return "application";
        } else if (extension.equalsIgnoreCase("extension")) {
            return "library";
        } else {
            return "unknown";
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the checked exception is rethrown unchanged while callers can
        // still write "throw sneakyThrow(e)".
        throw (T) thrown;
    }

}
