package unnamed;

import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.SneakyThrows;
import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;

/**
 * Scans the Python files of an application and the library files they import, breadth-first.
 * Each file is parsed into an {@link ARFile} holding its classes and functions; each import
 * between two scanned files is handed to the relation consumer as
 * {@code <importing file> -> <imported file>}. Only files the file filter accepts are scanned,
 * and the imports of a file the prune predicate accepts are not followed.
 */
public final class DependencyScanner {

    public static final String RELATION_SEPARATOR = " -> ";
    private static final String AR_FILE_NAME = "python_ar.json";

    private static final Pattern DEF = Pattern.compile("^(?:async\\s+)?def\\s+(\\w+)");
    private static final Pattern CLASS = Pattern.compile("^class\\s+(\\w+)");
    private static final Pattern IMPORT = Pattern.compile("^import\\s+(.+)$");
    private static final Pattern FROM_IMPORT = Pattern.compile("^from\\s+(\\.*)\\s*([\\w.]*)\\s+import\\s+(.+)$");
    /**
     * A string literal, triple quoted or quoted on one line, or a comment: the first to start wins.
     */
    private static final Pattern STRING_OR_COMMENT = Pattern.compile("(?s)\"\"\".*?\"\"\"|'''.*?'''"
            + "|\"[^\"\\\\\\n]*(?:\\\\.[^\"\\\\\\n]*)*\"|'[^'\\\\\\n]*(?:\\\\.[^'\\\\\\n]*)*'|#[^\\n]*");

    private final File output;
    private final FilterMatcher fileFilter;
    private final Consumer<String> relationConsumer;
    private final AnalysisSettings options;
    private final Predicate<ScanNode> prune;

    private DependencyScanner(File output, FilterMatcher fileFilter, Consumer<String> relationConsumer,
                              AnalysisSettings options, Predicate<ScanNode> prune) {
        this.output = output;
        this.fileFilter = fileFilter;
        this.relationConsumer = relationConsumer;
        this.options = options;
        this.prune = prune;
    }

    /**
     * Only Python sources are parsed here; any other language throws.
     */
    public static DependencyScanner create(Language language, File output, FilterMatcher fileFilter,
                                           Consumer<String> relationConsumer, AnalysisSettings options,
                                           Predicate<ScanNode> prune) {
        if (language != Language.Python) {
            throw new UnsupportedOperationException("No dependency scanner for " + language);
        }
        return new DependencyScanner(output, fileFilter, relationConsumer, options, prune);
    }

    /**
     * Scans the application, a .py file or a folder whose .py files are all entry points, and the
     * files its imports reach. Imports are looked up as Python does: absolute ones in the
     * application's folder, then in the search paths in order; relative ones in the importing
     * file's package. A file lying under a path of {@code versions} belongs to the library of that
     * version (the longest such path wins). In debug runs the trees of all scanned files are
     * written to python_ar.json in the output folder.
     *
     * @param searchPaths   folders libraries are installed in, such as site-packages
     * @param versions      library paths to the library's version
     * @param typeCollector collects the types of a file's tree, given its module name
     * @return the scanned files, in the order they were scanned
     */
    @SneakyThrows
    public List<ScanNode> scan(File application, List<File> searchPaths, Map<String, String> versions,
                               BiFunction<ARFile, String, Set<ARType>> typeCollector) {
        File app = application.getCanonicalFile();
        File appRoot = app.isDirectory() ? app : app.getParentFile();
        List<File> roots = new ArrayList<>();
        roots.add(appRoot);
        for (File searchPath : searchPaths) {
            roots.add(searchPath.getCanonicalFile());
        }

        Map<String, ARFile> files = new LinkedHashMap<>();
        Queue<ARFile> queue = new ArrayDeque<>();
        for (File appFile : applicationFiles(app, roots)) {
            ARFile node = fileNode(appFile, roots, versions);
            if (fileFilter.matches(node)) {
                files.put(node.getFilepath(), node);
                queue.add(node);
            }
        }

        List<ScanNode> scanned = new ArrayList<>();
        while (!queue.isEmpty()) {
            ARFile node = queue.poll();
            File file = new File(node.getFilepath());
            List<File> imported = parse(file, node, roots);
            ScanNode scanNode = new ScanNode(node, typeCollector.apply(node, node.getName()));
            scanned.add(scanNode);
            if (prune.test(scanNode)) {
                continue;
            }
            for (File importedFile : imported) {
                ARFile target = files.get(importedFile.getPath());
                if (target == null) {
                    target = fileNode(importedFile, roots, versions);
                    if (!fileFilter.matches(target)) {
                        continue;
                    }
                    files.put(target.getFilepath(), target);
                    queue.add(target);
                }
                relationConsumer.accept(node.getFilepath() + RELATION_SEPARATOR + target.getFilepath());
            }
        }

        if (options.debug) {
            output.mkdirs();
            try (Writer writer = Files.newBufferedWriter(new File(output, AR_FILE_NAME).toPath(), StandardCharsets.UTF_8)) {
                new GsonBuilder().setPrettyPrinting().create().toJson(files.values(), writer);
            }
        }
        return scanned;
    }

    /**
     * The .py files of the application, without those inside a search path (a virtual
     * environment in the application's folder holds libraries, not application code).
     */
    private static List<File> applicationFiles(File app, List<File> roots) throws IOException {
        if (!app.isDirectory()) {
            return app.getName().endsWith(".py") ? List.of(app) : List.of();
        }
        List<Path> libraryRoots = roots.subList(1, roots.size()).stream().map(File::toPath).collect(Collectors.toList());
        try (Stream<Path> walk = Files.walk(app.toPath())) {
            return walk.filter(path -> path.toString().endsWith(".py") && Files.isRegularFile(path))
                    .filter(path -> libraryRoots.stream().noneMatch(path::startsWith))
                    .sorted()
                    .map(Path::toFile)
                    .collect(Collectors.toList());
        }
    }

    /**
     * The node of a file, named by its module: its path below the deepest root holding it, with
     * dots for separators, so site-packages/lib/mod.py is "lib.mod" and lib/__init__.py is "lib".
     */
    private static ARFile fileNode(File file, List<File> roots, Map<String, String> versions) {
        String path = file.getPath();
        String module = file.getName().replaceFirst("\\.py$", "");
        int rootLength = -1;
        for (File root : roots) {
            String prefix = root.getPath() + File.separator;
            if (path.startsWith(prefix) && prefix.length() > rootLength) {
                rootLength = prefix.length();
                module = path.substring(prefix.length()).replaceFirst("\\.py$", "")
                        .replace(File.separatorChar, '.');
            }
        }
        if (module.endsWith(".__init__")) {
            module = module.substring(0, module.length() - ".__init__".length());
        }
        ARFile node = new ARFile(module, path);
        String version = null;
        int versionLength = -1;
        for (Map.Entry<String, String> library : versions.entrySet()) {
            String libraryPath = library.getKey();
            if ((path.equals(libraryPath) || path.startsWith(libraryPath + File.separator))
                    && libraryPath.length() > versionLength) {
                versionLength = libraryPath.length();
                version = library.getValue();
            }
        }
        node.setVersion(version);
        return node;
    }

    /**
     * Adds the classes and functions of the file to its node, nested as the indentation nests
     * them, and returns the files its imports run, in the order of the imports.
     */
    private static List<File> parse(File file, ARFile node, List<File> roots) throws IOException {
        String source = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        Set<File> imported = new LinkedHashSet<>();
        // Open blocks, innermost first: each holds the indentation of its header and its node.
        Deque<Pair<Integer, ARType>> blocks = new ArrayDeque<>();
        blocks.push(new Pair<>(-1, node));
        for (Pair<Integer, String> line : logicalLines(source)) {
            while (blocks.peek().first >= line.first) {
                blocks.pop();
            }
            for (String statement : line.second.split(";")) {
                statement = statement.trim();
                Matcher matcher;
                if ((matcher = DEF.matcher(statement)).find()) {
                    ARType function = new ARMethod(matcher.group(1), node.getFilepath());
                    blocks.peek().second.addDeclaration(function);
                    blocks.push(new Pair<>(line.first, function));
                } else if ((matcher = CLASS.matcher(statement)).find()) {
                    ARType type = new ARClass(matcher.group(1), node.getFilepath());
                    blocks.peek().second.addDeclaration(type);
                    blocks.push(new Pair<>(line.first, type));
                } else if ((matcher = IMPORT.matcher(statement)).find()) {
                    for (String name : names(matcher.group(1))) {
                        lookup(name.split("\\."), roots, imported);
                    }
                } else if ((matcher = FROM_IMPORT.matcher(statement)).find()) {
                    resolveFrom(file, matcher.group(1).length(), matcher.group(2), names(matcher.group(3)), roots, imported);
                }
            }
        }
        imported.remove(file);
        return new ArrayList<>(imported);
    }

    /**
     * The names of an import list, without aliases and parentheses: "(a as b, c)" gives [a, c].
     */
    private static List<String> names(String list) {
        List<String> names = new ArrayList<>();
        for (String part : list.replace("(", "").replace(")", "").split(",")) {
            String name = part.trim().split("\\s+")[0];
            if (!name.isEmpty() && !name.equals("*")) {
                names.add(name);
            }
        }
        return names;
    }

    /**
     * "from M import a, b": adds the files of M and of those names that are modules of M. With
     * leading dots the import is relative: one dot is the importing file's package, each further
     * dot its parent.
     */
    private static void resolveFrom(File importer, int level, String module, List<String> names, List<File> roots,
                                    Collection<File> files) {
        List<File> dirs = roots;
        if (level > 0) {
            File dir = importer.getParentFile();
            for (int i = 1; i < level && dir != null; i++) {
                dir = dir.getParentFile();
            }
            dirs = dir == null ? List.of() : List.of(dir);
        }
        if (!module.isEmpty()) {
            dirs = lookup(module.split("\\."), dirs, files);
        }
        for (String name : names) {
            lookup(new String[]{name}, dirs, files);
        }
    }

    /**
     * Looks the dotted name up part by part, as importing it runs each package on the way: a
     * package (a folder with __init__.py) or a module (a .py file) in the first folder that has
     * one, else a namespace package (a bare folder) made of all such folders. The files run are
     * added to {@code files}; returns the folders of the last part when it is a package, else
     * none. A name not found, such as a module of the standard library, adds nothing more.
     */
    private static List<File> lookup(String[] parts, List<File> dirs, Collection<File> files) {
        List<File> current = dirs;
        for (String part : parts) {
            List<File> namespace = new ArrayList<>();
            List<File> next = null;
            for (File dir : current) {
                File packageDir = new File(dir, part);
                File init = new File(packageDir, "__init__.py");
                File module = new File(dir, part + ".py");
                if (init.isFile()) {
                    files.add(init);
                    next = List.of(packageDir);
                    break;
                } else if (module.isFile()) {
                    files.add(module);
                    next = List.of();
                    break;
                } else if (packageDir.isDirectory()) {
                    namespace.add(packageDir);
                }
            }
            current = next != null ? next : namespace;
        }
        return current;
    }

    /**
     * Splits Python source into logical lines, each with the indentation of its first physical
     * line. Comments and blank lines go; the text of string literals goes too (a literal becomes
     * ""), so docstrings never read as code; lines continued by a backslash or an open bracket
     * are joined.
     */
    private static List<Pair<Integer, String>> logicalLines(String source) {
        String code = STRING_OR_COMMENT.matcher(source)
                .replaceAll(match -> match.group().startsWith("#") ? "" : "\"\"")
                .replaceAll("\\\\\\r?\\n", " ");
        List<Pair<Integer, String>> lines = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        int indent = 0;
        int depth = 0;
        for (String line : code.split("\\r?\\n")) {
            if (depth == 0) {
                indent = line.length() - line.stripLeading().length();
            }
            text.append(' ').append(line.trim());
            depth = Math.max(0, depth + line.replaceAll("[^(\\[{]", "").length() - line.replaceAll("[^)\\]}]", "").length());
            if (depth == 0) {
                if (!text.toString().isBlank()) {
                    lines.add(new Pair<>(indent, text.toString().trim()));
                }
                text.setLength(0);
            }
        }
        return lines;
    }
}
