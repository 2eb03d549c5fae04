package unnamed;

import com.ibm.wala.classLoader.ClassLoaderFactory;
import com.ibm.wala.classLoader.ClassLoaderFactoryImpl;

/**
 * The class loaders a class hierarchy loads its classes with.
 */
public final class ContextStore {
    private final ClassLoaderFactory loaders;

    /**
     * @param loaders WALA's loader factory to use; null gives WALA's Java loaders, which leave out
     *                the classes the scope excludes
     */
    public ContextStore(ClassLoaderFactory loaders) {
        this.loaders = loaders;
    }

    ClassLoaderFactory loadersOf(AnalysisScope scope) {
        return loaders != null ? loaders : new ClassLoaderFactoryImpl(scope.wala.getExclusions());
    }
}
