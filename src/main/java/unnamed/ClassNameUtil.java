package unnamed;

import com.ibm.wala.core.util.strings.StringStuff;

public final class ClassNameUtil {

    private ClassNameUtil() {
    }

    /**
     * The internal name of a dotted class name, e.g. "a.b.C" gives "La/b/C" and "a.b.Outer$Inner"
     * gives "La/b/Outer$Inner".
     */
    public static String toTypeName(String className) {
        return StringStuff.deployment2CanonicalTypeString(className);
    }

    /**
     * The internal name of the class a signature names: a class name ("app.Main") or a method
     * signature ("app.Main.run(I)V"), both giving "Lapp/Main".
     */
    public static String extractClassName(String signature) {
        final int parameters = signature.indexOf('(');
        final String className = parameters < 0 ? signature : signature.substring(0, signature.lastIndexOf('.', parameters));
        return toTypeName(className);
    }
}
