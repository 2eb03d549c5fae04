package unnamed;

import java.io.File;

public final class PlatformUtils {

    public static boolean isWindows() {
        return GraphUtils.isWindows();
    }

    /**
     * The absolute path of the file, quoted on Windows where it may hold spaces.
     */
    public static String pathOf(File file) {
        String path = file.getAbsolutePath();
        return isWindows() ? "\"" + path + "\"" : path;
    }
}
