/*
 * Builds call graphs for an application. setScope loads an analysis scope from a project directory
 * and derives its class hierarchy. findMethods turns the methods of one class in that hierarchy
 * into entrypoints, and buildCallGraph runs a builder from them. The scope and hierarchy are held
 * in public fields shared by these calls, so setScope must run before findMethods can see a
 * hierarchy; the file-based buildCallGraph calls it on first use. The chosen builder kind is
 * recorded in the metadata, and writeDotGraph saves a graph as DOT text.
 */
package unnamed;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import lorlerix.analysis.utils.AnalysisMetadata;
import lorlerix.analysis.utils.PreciseAlgorithm;
import lorlerix.analysis.utils.ViaLogger;

public class CallGraphAnalyzer {

	/**
	 * When this flag or includeApplication is set, findMethods keeps library methods as
	 * entrypoints; the no-argument constructor clears both.
	 */
	private boolean includePrimordial;
	private boolean includeApplication;
	public ClassHierarchy classHierarchy = null;
	public Map<String, Boolean> seenFlags = new HashMap<>();
	
	public AnalysisScope analysisScope = null;
    public  Map<String, CallGraph> callGraphs    = new HashMap<>();
    private AnalysisMetadata       metadata;
    public final  ViaLogger logger = ViaLogger.getInstance();

    public CallGraphAnalyzer() {
        includePrimordial = false;
        includeApplication = false;
    }

    public CallGraphAnalyzer(boolean includePrimordial, boolean includeApplication, AnalysisMetadata metadata) {
        this.includePrimordial = includePrimordial;
        this.includeApplication = includeApplication;
        this.metadata = metadata;
    }

	@SneakyThrows
	public final void setScope(String projectDir) {
        try {
        	ViaLogger.getInstance().log("start setting scope ... ");
            // An IOException while building the scope closes the jars opened for it and is
            // rethrown as an AnalysisException.
            analysisScope = ScopeBuilder.buildScope(projectDir, CallGraphAnalyzer.class.getClassLoader());
        } catch (IOException e) {
        	ClasspathWriter.closeAllJars(analysisScope);
            throw new AnalysisException("fail to set scope", e);
        }
        ViaLogger.getInstance().log("end  setting scope");
        classHierarchy = GraphUtils.buildClassHierarchy(analysisScope);
	}

	public static boolean isNonEmpty(Collection<Entrypoint> entrypoints) {
		if(entrypoints == null || entrypoints.isEmpty()) {
			return false;
		}
		
		return true;
	}

	@SneakyThrows
	public final CallGraph buildCallGraph(AnalysisScope scope, ClassHierarchy classHierarchy, Iterable<Entrypoint> entrypoints) {
	    CallGraph cg = null;
	    // With no entrypoints the method returns null before any options or builder are made.
	    if (!entrypoints.iterator().hasNext()) {
	        return cg;
	    }
	
	    final AnalysisOptions options = new AnalysisOptions(scope, entrypoints);
	    options.reflectionOptions = ReflectionOptions.NONE;
	    options.handleStaticInit = true;
	    
	    CallGraphBuilder builder = BuilderFactory.makeBuilder(options, new DefaultSelector(), classHierarchy, scope);
	    
	    // The algorithm is written into the metadata before the graph is built, so it is set even
	    // when building fails.
	    if(builder instanceof ZeroOneCfaBuilder) {
	        this.metadata.setPreciseAlgorithm(PreciseAlgorithm.ZERO_ONE_CFA);
	    } else {
	        this.metadata.setPreciseAlgorithm(PreciseAlgorithm.UNKNOWN);
	    }
	    
	    try {
	        cg = builder.makeCallGraph(options);
	    } catch (Throwable e) {
	        throw new AnalysisException(e.getMessage());
	    }
	    
	    return cg;
		
	}


	@SneakyThrows
	public static void writeDotGraph(CallGraph callGraph, String filepath) {
		final StringBuilder dotGraphWithoutPrimordial = DotGraphUtil.toDotGraph(callGraph,
	                "dotGraphWithoutPrimordial");
		
	    StringBuilder builder = new StringBuilder();
	    // Every line containing the text Primordial is dropped, so nodes and edges naming it leave
	    // the output; each kept line ends with a newline.
	    for(String line : dotGraphWithoutPrimordial.toString().split("\n")) {
	        if (!line.contains("Primordial")) {
	            builder.append(line).append("\n");
	        }
	    }
	    
        try(BufferedWriter bufferedWriter= Files.newBufferedWriter(Paths.get(filepath))){
            bufferedWriter.write(builder.toString());
        }
	}
	
	public final Collection<Entrypoint> findMethods(ClassHierarchy cha, String signature) {
	    return findMethods(cha, signature, false);
	}

	public final Collection<Entrypoint> findMethods(ClassHierarchy cha, String signature, boolean isTest) {
	    Collection<Entrypoint> entrypoints = new ArrayList<>();
	    String refClassName = ClassNameUtil.extractClassName(signature);
	    ReferenceKey referenceKey = ReferenceKey.create(ClassLoaderReference.APPLICATION, refClassName);
	    ClassInfo cls = cha.lookupClass(referenceKey);
	    if (cls != null) {
	        for (MethodInfo method : cls.getMethods()) {
	            // Library methods are skipped unless primordial or application inclusion was
	            // enabled or the lookup is for a test; ignored methods are skipped in every case.
	            if (!shouldInclude(isTest)) {
	                if (method.isLibraryMethod()) {
	                    continue;
	                }
	            }
	            if (method.isIgnored()) {
	                continue;
	            }
	            entrypoints.add(new MethodEntrypoint(method, cha));
	        }
	    } else {
	        // A class missing from the hierarchy gives null rather than an empty collection, so
	        // callers must check for both.
	        ViaLogger.getInstance().log("Failed to load " + signature + " with scope: \n" + cha.getScope().toString());
	        return null;
	    }
	    // just find all application methods
	    return entrypoints.stream()
	            .filter(this::isApplicationClass)
	            .collect(Collectors.toSet());
	}
	
	private boolean shouldInclude(boolean isTest) {
        return includeApplication || includePrimordial || isTest;
    }
	
	/**
	 * findMethods drops any entrypoint whose method ClasspathWriter reports as a root class, then
	 * gathers the rest into a set.
	 */
	private boolean isApplicationClass(Entrypoint entrypoint) {
        return !ClasspathWriter.isRootClass(entrypoint.method);
    }

	/**
	 * Builds the call graph from the application methods of the entry class, over the scope file
	 * (read once, with its class hierarchy). Null when the class is not in the scope or has no
	 * such method.
	 */
	public final CallGraph buildCallGraph(java.io.File scopeFile, String entryClass) {
	    if (analysisScope == null) {
	        setScope(scopeFile.getPath());
	    }
	    // findMethods reads the class hierarchy that setScope built; a null or empty result ends
	    // the call with null.
	    final Collection<Entrypoint> entrypoints = findMethods(classHierarchy, entryClass);
	    if (!isNonEmpty(entrypoints)) {
	        return null;
	    }
	    return buildCallGraph(analysisScope, classHierarchy, entrypoints);
	}
}
