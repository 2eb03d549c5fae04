/*
 * Turns a JavaScript file into a Rhino AST whose line numbers refer back to the original source. A
 * node script is run on the file, its output is read back through WalaUtil, written to a temporary
 * file, parsed by Rhino and then renumbered by SourceMapLineMapper from a map file beside the
 * source. Results are cached by source file, and parse errors are kept per thread name and file
 * name in threadErrors. The temporary file, outFile and the map file are deleted after each
 * attempt.
 */
package unnamed;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.gson.Gson;
import com.ibm.wala.classLoader.ModuleEntry;

import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.io.FilenameUtils;
import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.Parser;
import org.mozilla.javascript.ast.AstRoot;

import lorlerix.analysis.rhino.babel.parser.WalaUtil;
import lorlerix.analysis.utils.CommandLineProcess;
import lorlerix.analysis.utils.ExtractionHelper;
import lorlerix.analysis.utils.MessageCode;
import lorlerix.analysis.utils.ViaLogger;

public class JavaScriptAstParser {

    /**
     * Holds at most 1000 ASTs keyed by the source File; a file already parsed skips the node run
     * entirely. Guava runs the loader in get only when the key is absent and wraps a loader
     * failure, which SneakyThrows lets through unchecked.
     */
    private static Cache<File, AstRoot> astCache = CacheBuilder.newBuilder().maximumSize(1000L).build();

    private static ExtractionHelper extractionHelper = ExtractionHelper.INSTANCE;
    /**
     * Outer key is the thread name, inner key the file name without ".js", value the collected
     * error texts.
     */
    public static Map<String, Map<String, Set<String>>> threadErrors = new ConcurrentHashMap();

    @SneakyThrows
    public static AstRoot parse(File sourceFile, File outFile, File workDir) {
        return astCache.get(sourceFile, () -> {
            String userDir = System.getProperty("user.dir");
            String script = "NodeJsJavaScriptAST/javaScriptParser.js";
            String nodeDir;
            // Without extraction, the script is looked up under the parent of the
            // working directory.
            if (extractionHelper.shouldExtract()) {
                nodeDir = java.nio.file.Paths.get(extractionHelper.getExtractionFolder().toString()).toString();
            } else {
                nodeDir = Paths.get("../").toFile().getCanonicalPath();
            }
            script = Paths.get(nodeDir).resolve(script).toFile().getCanonicalPath();
            String[] cmdArray = new String[]{"node", script, sourceFile.getCanonicalPath()};
            // nodeDir is reused here as the process working directory, the JVM's user.dir, not the
            // script folder.
            nodeDir = Paths.get(userDir).toAbsolutePath().toString();
            CommandLineProcess runner = new CommandLineProcess(nodeDir, cmdArray);
            // A nonzero node exit fails the parse; the message lists the command as a JSON array.
            if (runner.execute() != 0) {
                throw new Exception("Can not run: " + new Gson().toJson(cmdArray));
            }

            ModuleEntry results = WalaUtil.getNodejsRequiredSourceModule(workDir, outFile);
            StringBuilder content = new StringBuilder();
            int read;

            // Read char by char with the platform default charset, as no charset is given.
            try (Reader result = new InputStreamReader(results.getInputStream())) {
                while ((read = result.read()) != -1) {
                    content.append((char) read);
                }
            }

            // The temp file sits in outFile's folder and its name ends with "__EUA__" plus
            // outFile's name.
            File tempFile = File.createTempFile("______", "__EUA__" + outFile.getName(), outFile.getParentFile());
            String mapFileName = null;
            AstRoot parsedRoot = null;

            try {
                try (BufferedWriter writer = Files.newBufferedWriter(tempFile.toPath())) {
                    writer.write(content.toString());
                }

                String tempSourceName = tempFile.getCanonicalPath();
                String fileName = sourceFile.getName();
                // Lines are rejoined after commentShebang, so a leading "#!" line becomes a
                // comment Rhino can parse while the line count stays the same.
                String source = Files.readAllLines(Paths.get(tempSourceName)).stream()
                        .map(JavaScriptAstParser::commentShebang).collect(Collectors.joining(System.lineSeparator()));
                ErrorCollector collector = new ErrorCollector();
                CompilerEnvirons env;
                (env = new CompilerEnvirons()).setErrorReporter(collector);
                env.setReservedKeywordAsIdentifier(true);
                env.setIdeMode(true);
                AstRoot root = new Parser(env, env.getErrorReporter()).parse(source, tempSourceName, 1);
                if (fileName.endsWith(".js")) {
                    fileName = FilenameUtils.removeExtension(fileName);
                }

                // For "app.js" parsed in folder T the root gets "T/app.js", while the functions
                // below get only "app".
                root.setSourceName((new File((new File(tempSourceName)).getParent(), fileName + ".js")).getCanonicalPath());
                new FunctionSourceNameVisitor(root, fileName);
                // Errors are recorded without stopping the parse; the root is still returned.
                if (collector.errors.size() > 0) {
                    if (!threadErrors.containsKey(Thread.currentThread().getName())) {
                        threadErrors.put(Thread.currentThread().getName(), new HashMap());
                    }

                    if (!threadErrors.get(Thread.currentThread().getName()).containsKey(fileName)) {
                        threadErrors.get(Thread.currentThread().getName()).put(fileName, new HashSet());
                    }

                    threadErrors.get(Thread.currentThread().getName()).get(fileName).addAll(collector.errors);
                }

                parsedRoot = root;
                String sourcePath = sourceFile.getCanonicalPath();
                // For "/x/app.js" the map file is "/x/app_transpiled.map", read by
                // SourceMapLineMapper and deleted in the finally block.
                mapFileName = sourcePath.substring(0, sourcePath.lastIndexOf(".")) + "_transpiled.map";
                new SourceMapLineMapper(root, new File(mapFileName));
            } catch (Exception e) {
                // Failures are logged and rethrown: the cache keeps nothing for the file.
                ViaLogger.getInstance().log(MessageCode.EUA110 + ": " + sourceFile.toString() + "failed to convert");
                throw e;
            } finally {
                tempFile.delete();
                outFile.delete();
                if (mapFileName != null) {
                    (new File(mapFileName)).delete();
                }
            }

            assert parsedRoot != null;
            return parsedRoot;
        });
    }

    private static String commentShebang(String line) {
        return line.startsWith("#!") ? "//" + line : line;
    }

}
