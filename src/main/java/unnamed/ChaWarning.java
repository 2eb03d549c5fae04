package unnamed;

import com.ibm.wala.core.util.warnings.Warning;

/**
 * A problem WALA met while loading classes, e.g. a class left out because its superclass is
 * missing.
 */
public final class ChaWarning {
    private final Warning warning;

    ChaWarning(Warning warning) {
        this.warning = warning;
    }

    public String message() {
        return warning.getMsg();
    }
}
