package unnamed;

import com.ibm.wala.classLoader.BytecodeClass;
import com.ibm.wala.classLoader.Module;

/**
 * A class read from a module of the scope: a jar or a class folder.
 */
public class ModuleClassInfo extends ClassDetail {

    /**
     * Where the class was loaded from.
     */
    public final Loader loader;

    ModuleClassInfo(BytecodeClass<?> klass, ClassHierarchyImpl hierarchy) {
        super(klass, hierarchy);
        this.loader = new Loader(new Origin(klass.getContainer()));
    }

    public static final class Loader {
        /**
         * The module holding the class file.
         */
        public final Origin module;

        Loader(Origin module) {
            this.module = module;
        }
    }

    public static final class Origin {
        private final Module descriptor;

        Origin(Module descriptor) {
            this.descriptor = descriptor;
        }

        /**
         * WALA's module, whose text gives its kind and path, e.g. "JarFileModule:/libs/a.jar".
         */
        public Module getDescriptor() {
            return descriptor;
        }
    }
}
