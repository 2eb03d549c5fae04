package lorlerix.analysis.rhino.babel.parser;

import com.ibm.wala.classLoader.ModuleEntry;
import com.ibm.wala.classLoader.SourceFileModule;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class WalaUtil {

  /**
   * The wrapper puts seven lines before the module's code, the offset Parser and the line
   * mappers subtract from every AST line.
   */
  private static final String MODULE_HEADER = "(function (exports, require, module, __filename, __dirname) {\n"
          + "  // Node.js module wrapper\n"
          + "  module = module || {};\n"
          + "  exports = module.exports = module.exports || exports || {};\n"
          + "  __filename = __filename || %s;\n"
          + "  __dirname = __dirname || %s;\n"
          + "  // module code\n";
  private static final String MODULE_FOOTER = "\n  return module.exports;\n});\n";

  /**
   * Returns the file as a Node.js module: its text wrapped in the function Node.js runs a required
   * module in. The module is named by its path relative to rootDir.
   */
  public static ModuleEntry getNodejsRequiredSourceModule(File rootDir, File file) {
    String fileName = rootDir.toPath().toAbsolutePath().relativize(file.toPath().toAbsolutePath()).toString();
    return new SourceFileModule(file, fileName, null) {
      @Override
      public InputStream getInputStream() {
        try {
          String header = String.format(MODULE_HEADER, quote(file.getAbsolutePath()), quote(file.getAbsoluteFile().getParent()));
          String code = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
          return new ByteArrayInputStream((header + code + MODULE_FOOTER).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
          throw new UncheckedIOException(e);
        }
      }
    };
  }

  private static String quote(String text) {
    return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }
}
