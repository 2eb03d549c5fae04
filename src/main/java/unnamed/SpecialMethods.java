package unnamed;

import com.ibm.wala.ipa.callgraph.impl.FakeRootClass;

public final class SpecialMethods {

    /**
     * The type of WALA's fake root class, whose methods call the entry points and class
     * initializers of a call graph.
     */
    public static final ReferenceKey ROOT =
            ReferenceKey.of(FakeRootClass.fakeRootClass(com.ibm.wala.types.ClassLoaderReference.Primordial));

    private SpecialMethods() {
    }
}
