package unnamed;

/**
 * Accepts a call made through reflection: a class, the class it calls, and the class the call
 * reaches at run time. The reflection trace building keeps a trace only when one of its steps is
 * accepted.
 */
@FunctionalInterface
public interface ReflectionFilter {

    boolean matches(String caller, String callee, String runtimeClass);
}
