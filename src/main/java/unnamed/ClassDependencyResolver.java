/*
 * Maps each requested class to related concrete types from a class hierarchy: its direct
 * subclasses and every transitive supertype, kept only when neither interface nor abstract and
 * without subclasses of their own. Names not found directly are retried as nested classes, and
 * classes still not found are skipped. seenClasses outlives a single call, so an equal entry met
 * again is replaced by the first instance stored, and entries whose file name is in the artifacts
 * set are dropped.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public final class ClassDependencyResolver {
	// resolves the related types of classes through the class hierarchy

	private final ClassHierarchy classIndex;
	private final Set<ClassEntry> seenClasses;


	public ClassDependencyResolver(final ClassHierarchy cha) {
		this.seenClasses = new HashSet<>(); this.classIndex = cha;
	}

	public final Map<ClassEntry, Set<ClassEntry>> resolveDependencies(final Collection<ClassEntry> classes, final Set<String> artifacts) {
		final Map<ClassEntry, Set<ClassEntry>> result = new HashMap<>();
		final TypeResolver tr = new TypeResolver();
		for (final ClassEntry k : classes) {
			final String className = k.getName();
			ClassInfo cls = TypeResolver.findClassByName(this.classIndex, className);
			if (cls == null) {
				cls = findNestedClass(this.classIndex, className);
			}
			if (cls == null) {
				cls = TypeResolver.findClassByName(this.classIndex, className);
			}
			if (cls != null) {
				final Set<ClassInfo> types = new HashSet<>(classIndex.getSubclasses(cls.getReference()));
				types.addAll(collectSupertypes(cls));
				// A key appears only once some related type passes this filter; if every such type
				// is then dropped by the artifacts check, the key still maps to an empty set.
				types.stream().filter(t -> this.classIndex.getSubclasses(t.getReference()).isEmpty() && !t.isInterface() && !t.isAbstract()).forEach(t -> {
					result.putIfAbsent(k, new HashSet<>());
					// Takes the text after "Module:" in the module descriptor as the entry's path,
					// so each kept type must be a ModuleClassInfo.
					final String path = ((ModuleClassInfo) t).loader.module.getDescriptor().toString().split("Module:")[1];
					String typeName = t.getName().toString().replace("/", ".");
					// For example "Lcom/a/B" becomes "com.a.B" after the slash replacement and
					// this trim.
					if (typeName.startsWith("L")) {
						typeName = typeName.substring(1);
					}
					final ClassEntry candidate = new ClassEntry(path, typeName);
					final ClassEntry entry;
					if (this.seenClasses.contains(candidate)) {
						entry = this.seenClasses.stream().filter(seen -> seen.equals(candidate)).findFirst().orElse(null);
					} else {
						this.seenClasses.add(candidate);
						entry = candidate;
					}
					if (!artifacts.contains(entry.getFileName())) {
						result.get(k).add(entry);
					}

				});
			}
		}
		return result;
	}

	// looks the name up as a nested class when the second last part starts with an upper case letter
	private static ClassInfo findNestedClass(final ClassHierarchy classIndex, final String className) {
		final List<String> parts = Arrays.stream(className.split("\\.")).collect(Collectors.toList());
		String nestedName = null;
		// For example "a.b.Outer.Inner" becomes "a.b.Outer$Inner"; names of two or fewer parts are
		// never tried as nested.
		if (parts.size() > 2) {
			final String enclosingName = parts.get(parts.size() - 2); // this is probably the enclosing class
			if (!StringUtils.isEmpty(enclosingName) && Character.isUpperCase(enclosingName.charAt(0))) {
				final String innerName = parts.get(parts.size() - 1);
				parts.remove(innerName);
				nestedName = String.join(".", parts) + "$" + innerName;
			}
		}
		ClassInfo entry = null;
		if (nestedName != null) {
			final String notTrimmedVal = nestedName + "." + null;
			entry = classIndex.lookupClass(ReferenceKey.create(ClassLoaderReference.DEFAULT, ClassNameUtil.toTypeName(notTrimmedVal)));
			if (entry == null) {
				entry = classIndex.lookupClass(ReferenceKey.create(ClassLoaderReference.DEFAULT, ClassNameUtil.toTypeName(nestedName)));
			}
		}
		return entry;
	}

	private Set<ClassInfo> collectSupertypes(final ClassInfo cls) {
		// Breadth-first walk up the hierarchy; a type reached along several paths is queued again
		// but stored once, and the start class is not added itself.
		final LinkedList<ClassInfo> queue = new LinkedList<>(this.classIndex.getDirectSupertypes(cls));
		final Set<ClassInfo> types = new HashSet<>();
		while (!queue.isEmpty()) {
			final ClassInfo top = queue.poll();
			types.add(top);
			queue.addAll(this.classIndex.getDirectSupertypes(top));
		}
		return types;
	}
}
