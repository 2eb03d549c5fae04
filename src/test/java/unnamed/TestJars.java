/*
 * Compiles Java source strings in memory with the system compiler and, for jar, packs the class
 * files into a jar. Each source's file name comes from its package declaration and the first type
 * keyword found. The first type matched must therefore be the public one, because javac checks a
 * public type's name against its file name.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

/**
 * Test helper: compiles Java source texts into a classes folder or a jar.
 */
public final class TestJars {
    /**
     * Captures the dotted package name, for example lib from "package lib;".
     */
    private static final Pattern PACKAGE = Pattern.compile("package\\s+([\\w.]+)\\s*;");
    /**
     * Matches the first type keyword with its name anywhere in the text, including comments and
     * strings; "public abstract class Base {" gives Base.
     */
    private static final Pattern TYPE = Pattern.compile("(?:class|interface|enum|record)\\s+(\\w+)");

    private TestJars() {
    }

    /**
     * Compiles the sources (each one whole compilation unit) into classesDir, against classPath
     * (may be null), and returns classesDir.
     */
    public static File compile(File classesDir, String classPath, String... sources) throws IOException {
        classesDir.mkdirs();
        List<JavaFileObject> units = new ArrayList<>();
        for (String source : sources) {
            Matcher pkg = PACKAGE.matcher(source);
            Matcher type = TYPE.matcher(source);
            // A source without a type keyword cannot be named, so it is rejected.
            if (!type.find()) {
                throw new IllegalArgumentException("no type in: " + source);
            }
            // Package lib and type Impl give lib/Impl; without a package the name is just the
            // type.
            String name = (pkg.find() ? pkg.group(1).replace('.', '/') + "/" : "") + type.group(1);
            units.add(new SimpleJavaFileObject(URI.create("string:///" + name + ".java"), JavaFileObject.Kind.SOURCE) {
                @Override
                public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                    return source;
                }
            });
        }
        // -d puts classes into classesDir under their package folders.
        List<String> options = new ArrayList<>(List.of("-d", classesDir.getPath()));
        if (classPath != null) {
            options.addAll(List.of("-cp", classPath));
        }
        // The system compiler is null on a runtime that has no compiler.
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        // The null writer and listener send diagnostics to standard error, and any compile error
        // fails the whole batch.
        if (!compiler.getTask(null, null, null, options, null, units).call()) {
            throw new IllegalStateException("compilation failed");
        }
        return classesDir;
    }

    /**
     * Compiles the sources against classPath (may be null) and writes their classes into jarFile.
     */
    public static File jar(File jarFile, String classPath, String... sources) throws IOException {
        // Each call compiles into a new temporary folder, so classes from earlier jars do not get
        // in.
        Path classes = compile(Files.createTempDirectory("classes").toFile(), classPath, sources).toPath();
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jarFile.toPath()));
             Stream<Path> files = Files.walk(classes)) {
            // Only regular files become entries; folders get no entries of their own.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Entry names use forward slashes whatever the platform separator is, as jar entry
                // names require.
                out.putNextEntry(new JarEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
                // The cast selects the Files.copy overload that writes into a stream.
                Files.copy(file, (OutputStream) out);
                out.closeEntry();
            }
        }
        return jarFile;
    }
}
