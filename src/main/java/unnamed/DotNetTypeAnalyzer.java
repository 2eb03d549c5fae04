package unnamed;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARMethod;

/**
 * Reads the types of .NET DLLs through the AR parser, an outside program, and keeps the full type
 * names the type dependency exporter found.
 */
public final class DotNetTypeAnalyzer {

    public final Prioritizer prioritizer = new Prioritizer();
    public Map<String, List<TypeEntry<String>>> typeNameMap;

    private final File outDir;
    private final Consumer<String> errorConsumer;

    public DotNetTypeAnalyzer(String outDir, Consumer<String> errorConsumer) {
        this.outDir = new File(outDir);
        this.errorConsumer = errorConsumer;
    }

    /**
     * Creates the directory the ARs are written to.
     */
    public void initialize() {
        outDir.mkdirs();
    }

    /**
     * Runs the AR parser of parserDir on the query's DLL and type, and reads the AR it writes: a
     * file node for the DLL declaring a class node for the type (and each type nested in it), each
     * declaring a method node per member. A parser failure goes to the error consumer and is
     * thrown on.
     */
    public TypeAnalysis analyzeTypes(ElementQuery query, String importsJsonPath, File parserDir) throws IOException {
        File arFile = new File(outDir, new File(query.dllPath).getName() + "_" + query.typeName + ".ar.json");
        try {
            prioritizer.parse(parserDir, query.dllPath, query.typeName, importsJsonPath, arFile.getAbsolutePath());
        } catch (RuntimeException e) {
            errorConsumer.accept(e.getMessage());
            throw e;
        }
        JsonObject ar;
        try (Reader reader = Files.newBufferedReader(arFile.toPath(), StandardCharsets.UTF_8)) {
            ar = JsonParser.parseReader(reader).getAsJsonObject();
        }
        ARFile file = new ARFile(ar.get("name").getAsString(), query.dllPath);
        for (JsonElement type : ar.getAsJsonArray("types")) {
            ARClass arClass = new ARClass(type.getAsJsonObject().get("name").getAsString(), query.dllPath);
            for (JsonElement method : type.getAsJsonObject().getAsJsonArray("methods")) {
                arClass.addDeclaration(new ARMethod(method.getAsString(), query.dllPath));
            }
            file.addDeclaration(arClass);
        }
        return new TypeAnalysis(file);
    }

    /**
     * The AR the parser gave for one query.
     */
    public static final class TypeAnalysis {
        private final ARFile arFile;

        TypeAnalysis(ARFile arFile) {
            this.arFile = arFile;
        }

        public ARFile getARFile() {
            return arFile;
        }
    }
}
