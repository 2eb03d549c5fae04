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
	/**
	 * Kept across calls, so an equal name and path always yields the same ClassEntry instance.
	 * Paths set later on that instance are then seen everywhere.
	 */
	private final Set<ClassEntry> seenClasses;


	public ClassDependencyResolver(final ClassHierarchy cha) {
		this.seenClasses = new HashSet<>(); this.classIndex = cha;
	}

	public final Map<ClassEntry, Set<ClassEntry>> resolveDependencies(final Collection<ClassEntry> classNames, final Set<String> artifacts) {
		final Map<ClassEntry, Set<ClassEntry>> result = new HashMap<>();
		final TypeResolver tr = new TypeResolver();
		for (final ClassEntry k : classNames) {
			final String nm = k.getName();
			ClassInfo cls = TypeResolver.findClassByName(this.classIndex, nm);
			if (cls == null) {
				cls = findNestedClass(this.classIndex, nm);
			}
			if (cls == null) {
				cls = TypeResolver.findClassByName(this.classIndex, nm);
			}
			if (cls != null) {
				// The candidates are all subclasses plus all transitive supertypes. Only concrete
				// leaves are kept: types with no subclasses that are neither interfaces nor
				// abstract.
				final Set<ClassInfo> types = new HashSet<>(classIndex.getSubclasses(cls.getReference()));
				types.addAll(collectSupertypes(cls));
				types.stream().filter(t -> this.classIndex.getSubclasses(t.getReference()).isEmpty() && !t.isInterface() && !t.isAbstract()).forEach(t -> {
					// A class gets a key only when at least one candidate passes the filter.
					result.putIfAbsent(k, new HashSet<>());
					// Every candidate must be a ModuleClassInfo whose descriptor text contains
					// "Module:". Otherwise this throws.
					final String path = ((ModuleClassInfo) t).loader.module.getDescriptor().toString().split("Module:")[1];
					// The internal form is turned into a dotted name, e.g. "Lcom/x/Y" gives
					// "com.x.Y".
					String tName = t.getName().toString().replace("/", ".");
					if (tName.startsWith("L")) {
						tName = tName.substring(1);
					}
					final ClassEntry t2 = new ClassEntry(path, tName);
					final ClassEntry t3;
					if (this.seenClasses.contains(t2)) {
						t3 = this.seenClasses.stream().filter(k7 -> k7.equals(t2)).findFirst().orElse(null);
					} else {
						this.seenClasses.add(t2);
						t3 = t2;
					}
					// Entries whose file name is in artifacts are dropped from the result but stay
					// in seenClasses.
					if (!artifacts.contains(t3.getFileName())) {
						result.get(k).add(t3);
					}

				});
			}
		}
		return result;
	}

	// looks the name up as a nested class when the second last part starts with an upper case letter
	private static ClassInfo findNestedClass(final ClassHierarchy classIndex, final String className) {
		// Example: "a.b.Outer.Inner" is tried as "a.b.Outer$Inner". This needs more than two parts
		// and a second-last part starting with an upper-case letter.
		final List<String> dot = Arrays.stream(className.split("\\.")).collect(Collectors.toList());
		String firstArg = null;
		if (dot.size() > 2) {
			final String temp = dot.get(dot.size() - 2); // this is probably the enclosing class
			if (!StringUtils.isEmpty(temp) && Character.isUpperCase(temp.charAt(0))) {
				final String lastArg = dot.get(dot.size() - 1);
				dot.remove(lastArg);
				firstArg = String.join(".", dot) + "$" + lastArg;
			}
		}
		ClassInfo entry = null;
		if (firstArg != null) {
			final String notTrimmedVal = firstArg + "." + null;
			entry = classIndex.lookupClass(ReferenceKey.create(ClassLoaderReference.DEFAULT, ClassNameUtil.toTypeName(notTrimmedVal)));
			if (entry == null) {
				entry = classIndex.lookupClass(ReferenceKey.create(ClassLoaderReference.DEFAULT, ClassNameUtil.toTypeName(firstArg)));
			}
		}
		return entry;
	}

	private Set<ClassInfo> collectSupertypes(final ClassInfo cls) {
		// Breadth-first over direct supertypes. A type reached by several paths is queued again,
		// but the set keeps one copy.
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
