package unnamed;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

import lorlerix.analysis.utils.ViaLogger;

/**
 * Finds classes in the dot graphs that call both java.lang.reflect and a located non-rt.jar
 * target. It resolves their related concrete classes, runs jdeps on them until no new class
 * appears, then writes the edges back into the graphs.
 */
public final class ReflectionDotsGenerator {

	private final ViaLogger logger;

	private final DotGraphStore graphStore;
	private final File reflectionDotsDir;

	private final String classpath;
	private final JDepsRunner jdepsRunner;
	private final Map<ClassEntry, Set<ClassEntry>> dependencyMap;
	private boolean failed;
	public Set<String> reflectionClasses;
	private final Set<String> classNames;

	// for resolving superclasses
	private final ClassDependencyResolver resolver;
	public final Map<String, Set<String>> reflectionDots;

	public ReflectionDotsGenerator(final String classpath, final File outputDir,
			final ClassHierarchy cha, final DotGraphStore graphStore, final String jdepsPath) {
		this.logger = ViaLogger.getInstance(); this.dependencyMap = new HashMap<>(); this.failed = false; this.classNames = new HashSet<>(); this.reflectionDots = new HashMap<>(); this.graphStore = graphStore;
		this.classpath = classpath;
		this.reflectionDotsDir = new File(
				outputDir.getPath() + File.separator + "reflection_dots");
		// The return value is ignored. This directory receives jdeps output and is emptied after
		// every batch.
		this.reflectionDotsDir.mkdir();
		this.jdepsRunner = new JDepsRunner(jdepsPath, reflectionDotsDir, false);
		this.resolver = new ClassDependencyResolver(cha);
	}


	/**
	 * Returns the failure flag, so true means a graph failed to load or jdeps failed.
	 */
	public final boolean generate() {
		Map<String, ClassEntry> entriesByName = new HashMap<>();
		Map<String, ClassEntry> newEntries = new HashMap<>();
		this.reflectionClasses = new HashSet<>();

		// runs the next three things in a loop until there
		// are observed to be no changes to the classes
		while (true) {
			boolean changed = false;
			// runJdeps loads new graphs into graphStore.graphs, so later passes also see the dots
			// of newly found classes. Keys are dot file paths.
			for (final String key : this.graphStore.graphs.keySet()) {
				if (isAnalyzable(key)) {
					if (this.graphStore.graphs.get(key).vertexSet().stream().anyMatch(v -> v.getLabel().contains("java.lang.reflect"))) {
						// "|=" instead of "||" so every graph is still processed after one reports
						// a change.
						changed |= processGraph(entriesByName, newEntries, key);
					}
				}
			}

			if (changed) {
				// run jdeps on the newly discovered classes
				// so that this process can repeat
				runJdeps();
				newEntries = new HashMap<>();
			}

			// entriesByName only grows, so the loop ends once a full pass finds no class name it
			// has not seen.
			if (!changed) {
				break;
			}
		}

		// Entries with the same name but different paths merge into one set here.
		this.dependencyMap.forEach((k, v) -> {
			this.reflectionDots.putIfAbsent(k.getName(), new HashSet<>());
			this.reflectionDots.get(k.getName())
					.addAll(v.stream().map(ClassEntry::getName).collect(Collectors.toList()));
		});

		writeDependencies();

		// lastly delete the compound reflection dot
		final String summaryPath = this.graphStore.dotsDir + File.separator + File.separator + "compound_reflection_jar.dot";
		new File(summaryPath).delete();
		return this.failed;
	}

	private void runJdeps() {
		try {
			// classNames keeps every name queued in earlier passes, so each run repeats jdeps for
			// all of them.
			final Queue<String> queue = new LinkedList<>(this.classNames);
			// remove all elements up to max command length in one batch
			final int maxCommandLength = 8000;
			// we just calculate the length of the classpath once
			final int classPathLen = this.jdepsRunner.commandLength(this.classpath);
			while (!queue.isEmpty()) {
				int currentLen = classPathLen;
				// batch of classes to run jdeps for
				final List<String> batch = new LinkedList<>();
				// note the extra character is for the space between the classes path
				int nextArgLen = queue.peek().length() + 1;
				// Example: a classpath of 7000 characters and a first name of 600 gives 7601,
				// which fits. A second name of 600 would reach 8202, so the batch holds one name.
				while ((currentLen + nextArgLen) < maxCommandLength) {
					batch.add(queue.poll()); // add the current class to the batch, poll it from the queue
					currentLen += nextArgLen;
					if (queue.isEmpty()) {
						break;
					}
					nextArgLen = queue.peek().length() + 1;
				}
				// An empty batch means not even one name fits. The exception is caught below,
				// which sets the failure flag and skips all remaining batches.
				if (batch.size() == 0 || classPathLen > maxCommandLength) {
					throw new AnalysisException("jdeps command is too long, cannot run jdeps for classes");
				}
				this.jdepsRunner.runJdeps(this.classpath, batch);
				// Graphs for rt.jar, summary and jmod dots are not loaded.
				this.graphStore.loadGraphs(this.jdepsRunner.getOutputPath().toString(), this::isAnalyzable);
				attachNames(filterUnresolved(batch));
				// Emptied so this batch's dot files are not loaded again with the next batch.
				FileUtils.cleanDirectory(this.reflectionDotsDir);
			}

		} catch (final Exception e) {
			this.logger.log(": running jdeps and updating dots failed: " + e.getMessage());
			this.failed = true;
		}
	}


	/**
	 * An entry whose name labels a vertex gets the classpath segment containing that graph's file
	 * name. If no segment matches, it gets the bare file name, e.g. "a.jar" from "/d/a.jar.dot".
	 * The first matching vertex wins and the entry is removed, so the list must be mutable.
	 */
	private void attachNames(final List<ClassEntry> entries) {
		final List<String> pathSegments = Arrays.asList(this.classpath.split(File.pathSeparator));

		for (final Map.Entry<String, DotGraph> entry : this.graphStore.graphs.entrySet()) {
			final DotGraph v = entry.getValue();
			final Set<DotVertex> vs = v.vertexSet();
			for (final DotVertex vertex : vs) {
				ClassEntry c = null;
				for (final ClassEntry cl : entries) {
					if (vertex.getLabel().equals(cl.getName())) {
						c = cl;
						final String name = new File(entry.getKey().replace(".dot", "")).getName();
						final String matched = findMatching(name, pathSegments);
						if (matched != null) {
							cl.path = matched;
						} else {
							cl.path = name;
						}
						break;
					}
				}
				if (c != null) {
					entries.remove(c);
				}
			}
		}
	}


	/**
	 * Plain substring test: the first segment containing the name wins, and null means no segment
	 * matched.
	 */
	private static String findMatching(final String name, final List<String> paths) {
		for (final String p : paths) {
			if (p.contains(name)) {
				return p;
			}
		}
		return null;
	}


	/**
	 * Keeps the batch's entries whose path is unresolved, or whose resolved graph has no vertex
	 * labelled with their name.
	 */
	private List<ClassEntry> filterUnresolved(final List<String> cl) {
		final List<ClassEntry> c = this.dependencyMap.values().stream().flatMap(Collection::stream)
				.filter(k -> cl.contains(k.getName())).collect(Collectors.toList());
		final List<ClassEntry> res = new LinkedList<>();
		for (final ClassEntry k : c) {
			final DotGraph g = hasResolvedPath(k) ? resolveGraph(k.path) : null; // get graph for resolved jar
			if (g != null) {
				if (g.vertexSet().stream().map(DotVertex::getLabel).noneMatch(s -> s.equals(k.getName()))) {
					res.add(k);
				}
			} else {
				res.add(k);
			}
		}
		return res;
	}


	private boolean processGraph(final Map<String, ClassEntry> entriesByName, final Map<String, ClassEntry> newEntries, final String key) {

		final DotGraph loadedGraph = this.graphStore.graphs.get(key);
		final Set<DotVertex> callers = new HashSet<>();
		final Set<DotVertex> reflectionCallers = new HashSet<>();
		final Set<DotVertex> interestingNodes = new HashSet<>();

		// this map maps callers to their callees
		final Map<DotVertex, Set<DotVertex>> edges = new HashMap<>();

		// A source becomes interesting once it has an edge to a located non-rt.jar target and an
		// edge into java.lang.reflect. Whichever edge is seen second adds it, so edge order does
		// not matter.
		loadedGraph.vertexSet().stream().map(DotVertex::getEdges).flatMap(Collection::stream).forEach(edge -> {
			final DotVertex source = loadedGraph.getEdgeSource(edge);
			final DotVertex target = loadedGraph.getEdgeTarget(edge);
			final String targetLabel = target.getLabel();
			// targets with a location that are not in rt.jar
			if (targetLabel.contains("(") && !targetLabel.contains("rt.jar")) {
				callers.add(source); // keep track of possible reflection callers
				edges.putIfAbsent(source, new HashSet<>()); // add this callee and its caller to the edge map
				edges.get(source).add(target);
				// the source may already be known as a reflection caller
				if (reflectionCallers.contains(source)) {
					interestingNodes.add(source);
				}
			}
			// a node that calls into java.lang.reflect
			if (targetLabel.contains("java.lang.reflect")) {
				reflectionCallers.add(source);
				// if it was already seen as a caller, it is interesting
				if (callers.contains(source)) {
					interestingNodes.add(source);
				}
			}
		});

		this.reflectionClasses.addAll(interestingNodes.stream().map(DotVertex::getLabel).collect(Collectors.toList()));


		// The edge map holds only located non-rt.jar targets, so reflection targets are not
		// collected unless they also carry a location.
		final Set<DotVertex> calleesOfInterestingNodes = edges.entrySet().stream()
				.filter(e -> interestingNodes.contains(e.getKey())).map(Map.Entry::getValue)
				.flatMap(Collection::stream).collect(Collectors.toSet());

		// now we collect the callee classes for jdeps
		final HashSet<ClassEntry> cl = new HashSet<>();

		calleesOfInterestingNodes.forEach(i -> {
			final String label = i.getLabel();
			final String location = DotGraphStore.labelPath(label);
			final String className = DotGraphStore.labelClassName(label).trim();
			if (!entriesByName.containsKey(className)) {
				final String path;
				// The location text between the first "(" and the last character is kept, e.g.
				// "(lib/a.jar)" gives "lib/a.jar". This assumes a closing ")".
				path = location.contains("(") ? location.substring(location.indexOf("(") + 1, location.length() - 1) : location;
				final ClassEntry k = new ClassEntry(path, className);
				entriesByName.put(className, k);
				cl.add(k);
			}
		});

		// Related classes whose file name is "eua-compound-jar" are left out by the resolver.
		final Map<ClassEntry, Set<ClassEntry>> superclasses = this.resolver.resolveDependencies(cl, Collections.singleton("eua-compound-jar"));

		// we will add all transitive superclasses to the superclass map; only classes with a found jar are recorded in dependencyMap
		final Set<ClassEntry> foundSuperclasses = new HashSet<>();
		superclasses.values().forEach(foundSuperclasses::addAll);

		// we will populate another hashmap to keep track of what dependencies each class has
		superclasses.forEach((k, v) -> {
			// Only entries with a resolved path are recorded, because writeDependencies finds
			// their graph through that path.
			if (hasResolvedPath(k)) {
				this.dependencyMap.putIfAbsent(k, new HashSet<>());
				this.dependencyMap.get(k).addAll(v);
			} else {
				this.logger.log("not analyzing superclass " + k.getName() + " with missing jar.");
			}
		});


		// make sure to add all superclasses we found to the new entries map
		// so that we get their dots
		final int before = entriesByName.size();

		foundSuperclasses.stream().filter(k -> !entriesByName.containsKey(k.getName())).forEach(k -> {
			newEntries.put(k.getName(), k);
			entriesByName.put(k.getName(), k);
			this.classNames.add(k.getName());
		});

		return entriesByName.size() != before;
	}


	/**
	 * For each recorded class whose graph is loaded, adds edges from its vertex to "Name (file)"
	 * vertices, e.g. "a.B (x.jar)". The root vertex is created if it is absent.
	 */
	private void writeDependencies() {
		final Set<DotGraph> subgraphs = new HashSet<>();
		for (final Map.Entry<ClassEntry, Set<ClassEntry>> entry : this.dependencyMap.entrySet()) {
			final ClassEntry k = entry.getKey();
			final Set<ClassEntry> v = entry.getValue();
			final DotGraph g = resolveGraph(k.path);
			if (g == null) {
				continue;
			}
			subgraphs.add(g);
			// we put all necessary edges from the root class of the graph
			final String rootLabel = k.getName();
			if (!g.hasVertex(rootLabel)) {
				g.addNode(new DotVertex(rootLabel, g));
			}
			final DotVertex r = g.getVertex(rootLabel);
			for (final ClassEntry d : v) {
				final DotGraph owner = r.graph;
				final DotVertex dv = new DotVertex(d.getName() + " (" + d.getFileName() + ")", owner);
				owner.addNode(dv);
				owner.addEdge(r, dv);
			}
		}
		this.graphStore.saveGraphs(subgraphs);
	}


	/**
	 * An existing .dot path is looked up directly. Any other existing path is read as a jar, e.g.
	 * "/libs/a.jar" gives "<dotsDir>/a.jar.dot" with doubled separators collapsed. A path that
	 * does not exist goes through findGraph.
	 */
	private DotGraph resolveGraph(final String givenPath) {
		DotGraph g = null;
		if (new File(givenPath).exists()) {
			if (givenPath.endsWith(".dot")) {
				g = this.graphStore.graphs.get(givenPath);
			} else { // the path is taken to point to a jar
				final String path;
				path = this.graphStore.dotsDir + File.separator + new File(givenPath).getName() + ".dot";
				g = this.graphStore.graphs.get(path.replace("\\\\", "\\").replace("//", "/"));
			}
		} else {
			g = this.graphStore.findGraph(givenPath);
		}
		return g;
	}

	/**
	 * rt.jar, summary and jmod graphs are never scanned for reflection or loaded from jdeps
	 * output.
	 */
	private boolean isAnalyzable(final String graphPath) {
		return !(graphPath.endsWith("rt.jar.dot") || graphPath.endsWith("summary.dot")
				|| graphPath.endsWith("jmod.dot"));
	}

	private static boolean hasResolvedPath(final ClassEntry k) {
		// "not found" marks an unresolved path and is treated like null.
		return (k.path != null && !k.path.equals("not found"));
	}
}
