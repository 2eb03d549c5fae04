/*
 * Node creation for call sites starts from the info that options.infoTable holds for a call site
 * and program point, and yields null when the table has no entry. Pointer nodes are built from
 * classes looked up in the class hierarchy, while selector and value nodes are delegated to a
 * PointerFactory made from the same options and hierarchy. parseScript separately parses a
 * JavaScript file into a Rhino AST.
 */
package unnamed;

import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Parser;
import org.mozilla.javascript.ast.AstRoot;

/**
 * Data flow and call graph node factory.
 */
public final class DefaultNodeFactory implements NodeFactory
{
    private final AnalysisOptions options;
    
    private final ClassHierarchy classHierarchy;
    
    private final PointerFactory pointerFactory;
    
    public DefaultNodeFactory(final AnalysisOptions options, final ClassHierarchy classHierarchy)
    {
        this.options          = options;
        this.classHierarchy   = classHierarchy;
        this.pointerFactory   = new PointerFactory(options, classHierarchy);
    }
    
    @Override
    public final Filter newNode(final CallSite callSite, final ProgramPoint programPoint)
    {
        final ClassInfo classInfo = options.infoTable.lookup(callSite, programPoint);
        if(classInfo == null) { return null; }    
        CallSite trueCallSite = callSite;
        // For receiver and array-content selectors the call site is resolved from its node; when
        // resolution gives null, the original call site is kept.
        if(callSite.getSelector() instanceof ReceiverSelector ||
           callSite.getSelector() instanceof ArrayContentSelector) {
            final CallSite resolvedCallSite = ReceiverUtils.resolve(callSite.getNode(), callSite.getSelector());
            if(resolvedCallSite != null) { 
                trueCallSite = resolvedCallSite;
            }
        }
        if(classInfo.hasKnownValue())
        {
            final CallSiteTable callSiteTable = callSite.getCallSiteTable();
            // The program point's index in the call-site table picks the SSA instruction whose
            // first use is tested below.
            final Integer index = callSiteTable.instructionIndices.get(programPoint);
            final int valueNumber = ((SsaInstruction) callSiteTable.instructions[index.intValue()]).getUse(0);
            // first operand is the constant 0
            if(callSiteTable.symbolTable.isConstant(valueNumber) &&
               ((Integer) callSiteTable.symbolTable.getConstantValue(valueNumber)).intValue() == 0)
            {
                // Only a known value whose first operand is the constant 0 can yield a BoundNode,
                // and only with useBoundNodes set; every other path returns a DefaultNode on the
                // possibly resolved call site.
                if(options.useBoundNodes) {
                    return new BoundNode(trueCallSite, programPoint, classInfo); 
                } else {
                    return new DefaultNode(trueCallSite, programPoint, classInfo);
                }
            }
        }
        return new DefaultNode(trueCallSite, programPoint, classInfo);
    }
    
    @Override
    public final Filter newIndexedNode(final CallSite callSite, final ProgramPoint programPoint, final int index)
    {
        final ParamInfo info;
        // The table entry is cast to ParamInfo; a missing entry gives null, as in newNode.
        if((info = (ParamInfo) options.infoTable.lookup(callSite, programPoint)) == null) {
            return null;
        } else {
            return new IndexedNode(callSite, programPoint, info, index);
        }
    }

    @Override
    public final <T> Filter newPointerNode(final ReferenceKey referenceKey, final T tag)
    {
        // With objectNodes set, the node carries the tag along with the class looked up for the
        // key; otherwise the tag is dropped.
        if(options.objectNodes) {
            return new ObjectPointerNode<>(tag, classHierarchy.lookupClass(referenceKey));
        } else {
            return new PointerNode(classHierarchy.lookupClass(referenceKey)); 
        }
    }

    @Override
    public final Filter newSelectorNode(final CallSite callSite, final CallSiteKey valueKey, final ReferenceKey referenceKey)
    {
        return pointerFactory.newSelectorNode(callSite, valueKey, referenceKey);
    }
    
    @Override
    public final Filter newValueNode(final Object value, final ReferenceKey referenceKey)
    {
        return pointerFactory.newValueNode(value, referenceKey);
    }
    
    public final static AstRoot parseScript(final String path)
    {
        final List<String> lines = GraphUtils.readLines(Paths.get(path));
        final String source = String.join(System.lineSeparator(),
            lines.stream().map(line -> commentShebang(line)).collect(Collectors.toList()));
        
        // Syntax errors are reported to this collector; reserved words are accepted as identifiers
        // and ES6 syntax is enabled.
        final ScriptErrorCollector errorCollector = new ScriptErrorCollector();
        final CompilerEnvirons compilerEnvirons = new CompilerEnvirons();
        compilerEnvirons.setErrorReporter(errorCollector);
        compilerEnvirons.setReservedKeywordAsIdentifier(true);
        compilerEnvirons.setIdeMode(true);
        compilerEnvirons.setLanguageVersion(Context.VERSION_ES6);
        final Parser parser = new Parser(compilerEnvirons, compilerEnvirons.getErrorReporter());
        return parser.parse(source, path, 1);
    }
    
    private static String commentShebang(String line)
    {
        // Only lines starting exactly with #! are prefixed, e.g. #!x becomes //#!x, which Rhino
        // reads as a comment.
        return line.startsWith("#!") ? "//" + line : line;
    }
}
