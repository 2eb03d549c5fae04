package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * How a published .NET tool is started.
 */
public enum DotNetMode {
    /**
     * The program published in the "publish" folder of the tool's directory, named as that
     * directory, is run directly, followed by its arguments.
     */
    DEFAULT;

    public File program(File toolDir) {
        return new File(new File(toolDir, "publish"), toolDir.getName());
    }

    public List<String> command(File toolDir, String... args) {
        List<String> command = new ArrayList<>();
        command.add(program(toolDir).getAbsolutePath());
        command.addAll(Arrays.asList(args));
        return command;
    }
}
