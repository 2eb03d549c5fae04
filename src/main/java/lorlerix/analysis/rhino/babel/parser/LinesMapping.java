/*
 * Turns line numbers in a Rhino AST parsed from transpiled JavaScript back into the lines of the
 * source before transpilation. The constructor first loads a JSON array of Mapping records into a
 * map from transpiled line to original line, then walks every node of the tree and rewrites each
 * node's line number in place. For function and script nodes the end line is rewritten too,
 * through reflection. After construction, getOriginalLineNumber answers lookups against the same
 * map.
 */
package lorlerix.analysis.rhino.babel.parser;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.NodeVisitor;
import org.mozilla.javascript.ast.ScriptNode;

import lorlerix.analysis.rhino.babel.parser.gson.Mapping;
import lorlerix.analysis.utils.ViaLogger;

public class LinesMapping implements NodeVisitor {

  public final static Set<String> vulnerableElements = new HashSet<>();
  /**
   * Mapping from line number in transpiled code to its line before transpilation
   */
  Map<Integer, Integer> lineMapping = new HashMap<>();
  /**
   * Number of leading lines subtracted from an AST line number before it is looked up in
   * lineMapping, so keys are transpiled lines without that prefix.
   */
  int delta;

  private final ViaLogger logger = ViaLogger.getInstance();

  public LinesMapping(AstRoot root, File mappingFile, int delta) throws IOException {
    this.delta = delta;
    // The map must be filled before the visit, because every node rewrite looks its line up in it.
    initLineMapping(mappingFile);
    root.visit(this);
  }

  /**
   * Filling the line mapping map given mapping file
   */
  private void initLineMapping(File mappingFile) throws IOException {
    Gson gson = new Gson();
    Mapping[] mappings;
    try (JsonReader reader = new JsonReader(new FileReader(mappingFile))) {
      mappings = gson.fromJson(reader, Mapping[].class);
    }
    // When several records share a generated line, the largest original line wins: records (5→3),
    // (5→7), (5→4) leave 5→7. Records with a generated line of zero or less, or without an
    // original line, are skipped.
    for (Mapping current : mappings) {
      Integer generatedLine = current.getGeneratedLine();
      if (generatedLine > 0 && current.getOriginalLine() != null) {
        if (!lineChangedDuringTranspiled(generatedLine)) {
          lineMapping.put(generatedLine, current.getOriginalLine());
        }
        if (lineBeforeTranspiled(generatedLine) < current.getOriginalLine()) {
          lineMapping.put(generatedLine, current.getOriginalLine());
        }
      }
    }
  }

  /**
   * Mapping ASTLine number between transpiled code to its before transpilation
   */
  @Override
  public boolean visit(AstNode astNode) {
    if (needToChangeMapping(astNode))
      changeMappingForNode(astNode);
    // Returning true makes Rhino descend into the children, so every node in the tree is remapped.
    return true;
  }

  private void changeMappingForNode(AstNode astNode) {
    int astLineAfterTranspiled = astNode.getLineno() - delta;
    if (lineChangedDuringTranspiled(astLineAfterTranspiled)) {
      astNode.setLineno(lineBeforeTranspiled(astLineAfterTranspiled));
      if(isFunctionOrFile(astNode)) {
        int endLineAfterTranspiled = ((ScriptNode) astNode).getEndLineno() - delta;
        if (lineChangedDuringTranspiled(endLineAfterTranspiled)) {
          setFunctionEndLineno((ScriptNode)astNode, lineBeforeTranspiled(endLineAfterTranspiled));
        }else {
          // When the end line has no mapping, the start line is still remapped and the end line
          // keeps its shifted value.
          logger.log("line mapping: error parsing function:" + ((ScriptNode) astNode).getSourceName());
        }
      }
    } else {
      if (astNode.getLineno() <= delta) {
        setUnmappedLines(astNode, 0);
      } else {
        setUnmappedLines(astNode, Integer.MAX_VALUE);
      }
    }
  }

  private boolean isFunctionOrFile(AstNode astNode) {
    return (astNode instanceof ScriptNode);
  }

  private Integer lineBeforeTranspiled(int currentAstLine) {
    return  lineMapping.get(currentAstLine);
  }

  private boolean lineChangedDuringTranspiled(int currentAstLine) {
    return lineMapping.containsKey(currentAstLine);
  }

  private boolean needToChangeMapping(AstNode astNode) {
     return (astNode != null);
  }

  private void setUnmappedLines(AstNode astNode, int newLineno) {
    astNode.setLineno(newLineno);
    if (isFunctionOrFile(astNode))
      setFunctionEndLineno((ScriptNode)astNode, newLineno);
  }

  /**
   * Sets the endLineno field of the ScriptNode through reflection (used for functions).
   */
  private void setFunctionEndLineno(ScriptNode astNode, int endLine) {
    // endLineno is a private field of ScriptNode, so it is written by reflection; if that fails
    // the error is logged and the node keeps its old end line.
    try {
      Field endLinenoField = ScriptNode.class.getDeclaredField("endLineno");
      endLinenoField.setAccessible(true);
      endLinenoField.set(astNode, endLine);
    } catch (NoSuchFieldException | IllegalAccessException e) {
      logger.log("Error mapping lines, " + astNode.getSourceName());
    }
  }

  /**
   * Return the lineno for the given current lino, -1 if the line is
   * added or not part of the original source
   *
   * @param lineno - currentLine
   */
  public int getOriginalLineNumber(int lineno) {
    lineno = lineno - delta;
    if (lineno <= 0 || !lineChangedDuringTranspiled(lineno))
      return -1;
    return  lineBeforeTranspiled(lineno);
  }
}
