/*
 * Rewrites the line numbers of a parsed AST from generated to original lines using a JSON array of
 * mappings. The constructor first loads the mappings into a table from generated to original line,
 * then walks the tree, so every node is remapped against the complete table. Node lines are
 * shifted down by lineOffset before lookup, and end lines of script nodes are rewritten through
 * reflection.
 */
package unnamed;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import lombok.SneakyThrows;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.NodeVisitor;
import org.mozilla.javascript.ast.ScriptNode;

import lorlerix.analysis.rhino.babel.parser.gson.Mapping;
import lorlerix.analysis.utils.ViaLogger;

public final class SourceMapLineMapper implements NodeVisitor {
    /**
     * Generated line to the largest original line seen for it.
     */
    private Map<Integer, Integer> lineMap;

    private int lineOffset;
    private final ViaLogger logger;

    static {
        new HashSet<>();
    }

    public SourceMapLineMapper(AstRoot root, File mapFile) {
        this.lineOffset = 7;
        this.lineMap = new HashMap<>();
        this.logger = ViaLogger.getInstance();
        this.loadMappings(mapFile);
        root.visit(this);
    }

    @SneakyThrows
    private void loadMappings(File source) {
        Gson gson = new Gson();
        Mapping[] mappings;
        try (JsonReader reader = new JsonReader(new FileReader(source))) {
            mappings = gson.fromJson(reader, Mapping[].class);
        }
        int length = mappings.length;

        // Only entries with a positive generated line and an original line count; for mappings
        // 10→3, 10→5, 10→4 the table keeps 10→5.
        for (int i = 0; i < length; ++i) {
            Mapping mapping = mappings[i];
            Integer generatedLine = mapping.getGeneratedLine();
            if (generatedLine > 0 && mapping.getOriginalLine() != null) {
                if (!this.hasMapping(generatedLine)) {
                    this.lineMap.put(generatedLine, mapping.getOriginalLine());
                }

                if (this.getOriginalLine(generatedLine) < mapping.getOriginalLine()) {
                    this.lineMap.put(generatedLine, mapping.getOriginalLine());
                }
            }
        }

    }

    @Override
    public final boolean visit(AstNode node) {
        if (node != null) {
            int lineno = node.getLineno() - this.lineOffset;
            if (this.hasMapping(lineno)) {
                node.setLineno(this.getOriginalLine(lineno));
                if (node instanceof ScriptNode) {
                    int endLineno = ((ScriptNode) node).getEndLineno() - this.lineOffset;
                    if (this.hasMapping(endLineno)) {
                        this.mapEndLineno((ScriptNode) node, this.getOriginalLine(endLineno));
                    } else {
                        // An unmapped end line leaves the script node's old end line in place and
                        // only logs the source name.
                        this.logger.log(new StringBuilder("line mapping: error parsing function:")
                                .append(((ScriptNode) node).getSourceName()).toString());
                    }
                }
            } else if (node.getLineno() <= this.lineOffset) {
                this.mapNodeLine(node, 0);
            } else {
                this.mapNodeLine(node, Integer.MAX_VALUE);
            }
        }

        // Returning true keeps the walk going into every child.
        return true;
    }

    private Integer getOriginalLine(int generatedLine) {
        return this.lineMap.get(generatedLine);
    }

    private boolean hasMapping(int generatedLine) {
        return this.lineMap.containsKey(generatedLine);
    }

    private void mapNodeLine(AstNode node, int newLine) {
        node.setLineno(newLine);
        if (node instanceof ScriptNode) {
            this.mapEndLineno((ScriptNode) node, newLine);
        }

    }

    // sets the private endLineno field of ScriptNode through reflection
    private void mapEndLineno(ScriptNode node, int newLine) {
        // If the field cannot be found or set, the end line stays as it was and only a log line is
        // written.
        try {
            Field endLinenoField;
            (endLinenoField = ScriptNode.class.getDeclaredField("endLineno")).setAccessible(true);
            endLinenoField.set(node, newLine);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            this.logger.log(new StringBuilder("Error mapping lines, ").append(node.getSourceName()).toString());
        }

    }
}
