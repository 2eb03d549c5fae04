/*
 * Accepts every name: isExcluded always returns false and isIncluded always returns true.
 */
package unnamed;

public final class PermissiveFilter implements ContextFilter {
    @Override
    public boolean isExcluded(String name) {
        return false;
    }

    @Override
    public boolean isIncluded(String name) {
        return true;
    }
}
