/*
 * Looks a dotted class name up in the hierarchy under the default class loader.
 */
package unnamed;

public final class TypeResolver {
	public static ClassInfo findClassByName(final ClassHierarchy classIndex, final String className) {
		return classIndex.lookupClass(ReferenceKey.create(ClassLoaderReference.DEFAULT, ClassNameUtil.toTypeName(className)));
	}
}
