/*
 * Converts a JavaScript file into a Rhino AST whose line numbers point at the original source.
 * build runs an external node script on the original file, reads the converted source for newFile
 * through WalaUtil, copies it into a temporary file, parses that with Rhino and remaps its lines
 * with LinesMapping using the _transpiled.map file beside the original. The temporary, converted
 * and map files are deleted whether or not this succeeds. Finished trees are cached per original
 * file, and parse errors pile up in the static errors map, grouped by thread name and then by
 * source name.
 */
package lorlerix.analysis.rhino.babel.parser;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.gson.Gson;
import com.ibm.wala.classLoader.ModuleEntry;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.ast.AstRoot;

import lorlerix.analysis.utils.CommandLineProcess;
import lorlerix.analysis.utils.ExtractionHelper;
import lorlerix.analysis.utils.MessageCode;
import lorlerix.analysis.utils.ViaLogger;
import unnamed.ErrorCollector;
import unnamed.FunctionSourceNameVisitor;

public class Parser {
  /**
   * Passed to LinesMapping as its delta, so 7 is subtracted from every node line before the
   * mapping lookup.
   */
  private static final int DEFAULT_WALA_OFFSET = 7;
  private static Cache<File, AstRoot> astCache = CacheBuilder.newBuilder().maximumSize(1000).build();

  private static ExtractionHelper extractionHelper = ExtractionHelper.INSTANCE;

  /**
   * Outer key is the thread name and inner key the source name, so each thread fills only its own
   * inner map.
   */
  public static Map<String, Map<String, Set<String>>> errors = new ConcurrentHashMap<>();

  public static AstRoot build(File file, File newFile, File rootDir) throws ExecutionException {
    // The loader runs once per original file while that file is cached, with at most 1000 entries.
    // If conversion fails, get throws with the loader's failure as its cause, and nothing is
    // cached.
    return astCache.get(file, () -> {
      run(file);
      ModuleEntry newSource = WalaUtil.getNodejsRequiredSourceModule(rootDir, newFile);
      StringBuilder buffer = new StringBuilder();
      int ch;
      try (Reader newsourceReader = new InputStreamReader(newSource.getInputStream())) {
        // The converted source is copied one character at a time into memory before it is written
        // to disk.
        while((ch = newsourceReader.read()) != -1) {
          buffer.append((char)ch);
        }
      }
      File tempFile = File.createTempFile("______", "__EUA__" + newFile.getName(), newFile.getParentFile());
      AstRoot astRoot = null;
      String outmapping = null;
      try {
        try (BufferedWriter writer = Files.newBufferedWriter(tempFile.toPath())) {
          writer.write(buffer.toString());
        }
        astRoot = buildRhinoAst(tempFile.getCanonicalPath(), file.getName());
        String canonicalPath = file.getCanonicalPath();
        // The map path is the original's canonical path with its last extension replaced:
        // /a/b/app.js gives /a/b/app_transpiled.map.
        outmapping = canonicalPath.substring(0, canonicalPath.lastIndexOf(".")) + "_transpiled.map";
        new LinesMapping(astRoot, new File(outmapping), DEFAULT_WALA_OFFSET );
      } catch (Exception ex) {
        ViaLogger.getInstance().log(MessageCode.EUA110 + ": " + file.toString() + "failed to convert");
        // The failure is rethrown after logging, so the finally block still removes the files and
        // the cache stores nothing.
        throw ex;
      } finally {
        tempFile.delete();
        newFile.delete();
        if (outmapping != null) {
          new File(outmapping).delete();
        }
      }
      assert astRoot != null;
      return astRoot;
    });
  }

  private static AstRoot buildRhinoAst(String file, String sourceName) throws IOException {
    String fileContent = getFileContent(file);
    ErrorCollector reporter = new ErrorCollector();
    CompilerEnvirons compilerEnv = new CompilerEnvirons();
    compilerEnv.setErrorReporter(reporter);
    compilerEnv.setReservedKeywordAsIdentifier(true);
    compilerEnv.setIdeMode(true);

    // Line numbers start at 1, and the temporary file's path serves as the source URI until the
    // source name is replaced below.
    AstRoot top = new org.mozilla.javascript.Parser(compilerEnv, compilerEnv.getErrorReporter())
            .parse(fileContent, file, 1);

    if (sourceName.endsWith(".js"))
      sourceName = FilenameUtils.removeExtension(sourceName);
    // The source name is placed in the temporary file's directory with a single .js suffix:
    // "app.js" in /a/b becomes /a/b/app.js, while "app.ts" becomes /a/b/app.ts.js.
    top.setSourceName((new File(new File(file).getParent(), sourceName + ".js")).getCanonicalPath());
    new FunctionSourceNameVisitor(top, sourceName).toString();

    // Errors from this parse are added to any already recorded for the same thread and source
    // name, and duplicates collapse because the inner collection is a set.
    if (reporter.getErrors().size() > 0) {
      if (!errors.containsKey(Thread.currentThread().getName())) {
        errors.put(Thread.currentThread().getName(), new HashMap<>());
      }
      if (!errors.get(Thread.currentThread().getName()).containsKey(sourceName)) {
        errors.get(Thread.currentThread().getName()).put(sourceName, new HashSet<>());
      }
      errors.get(Thread.currentThread().getName()).get(sourceName).addAll(reporter.getErrors());
    }

    return top;
  }

  private static String getFileContent(String file) throws IOException {
    List<String> lines = Files.readAllLines(Paths.get(file));
    // Shebang lines are turned into comments rather than dropped, so the line count, and with it
    // the line numbering, stays the same.
    return lines.stream()
            .map(Parser::commentShebangs)
            .collect(Collectors.joining(System.lineSeparator()));
  }

  public static File run(File file) throws Exception {
    String appdir = System.getProperty("user.dir");
    String javascriptParser = getJSParserPath();
    String[] args = new String[]{"node", javascriptParser, file.getCanonicalPath()};
    String appDirectory = Paths.get(appdir).toAbsolutePath().toString();
    final CommandLineProcess buildProcess = new CommandLineProcess(appDirectory, args);
    // A nonzero result from execute fails the conversion; the message holds the full command as
    // JSON.
    int exitCode = buildProcess.execute();
    if (exitCode != 0) {
      throw new Exception("Can not run: " + new Gson().toJson(args));
    }
    return file;
  }

  public static String getJSParserPath() throws URISyntaxException, IOException {
    String parserPathSuffix = "NodeJsJavaScriptAST/javaScriptParser.js";
    String basePath;
    if (extractionHelper.shouldExtract()) {
      basePath = Paths.get(extractionHelper.getExtractionFolder().toString()).toString();
    } else {
      // Without extraction the base is the parent of the working directory, so from /opt/tool/app
      // the script resolves to /opt/tool/NodeJsJavaScriptAST/javaScriptParser.js.
      basePath = Paths.get("../").toFile().getCanonicalPath();
    }
    return Paths.get(basePath).resolve(parserPathSuffix).toFile().getCanonicalPath();
  }

  private static String commentShebangs(String line) {
    if (line.startsWith("#!")) {
      return "//" + line;
    } else {
      return line;
    }
  }
}
