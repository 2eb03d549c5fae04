/*
 * Exercises DefaultNodeFactory with its bound-node and object-node options switched on and off. It
 * uses a fixed map from program points to allocated types and a call-site table that holds the
 * array lengths. newNode picks the node class from the allocated type and a constant length. It
 * can also hand back an earlier call site of the same method, found through the chain of
 * selectors. The indexed, pointer, value and selector factories are checked for the type and value
 * each keeps, and a last test parses a script that starts with a shebang line.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.AstRoot;

class DefaultNodeFactoryTest {
    private static final ReferenceKey OBJECT = ReferenceKey.create(ClassLoaderReference.APPLICATION, "Lcom/x/Y");
    private static final ReferenceKey INTS = ReferenceKey.create(ClassLoaderReference.APPLICATION, "[I");
    private final ClassInfo object = new ClassInfo(OBJECT);
    private final ClassInfo ints = new ClassInfo(INTS);
    /**
     * Point 5's type is given as a ParamInfo rather than a ClassInfo.
     */
    private final ParamInfo matrix = new ParamInfo(ReferenceKey.create(ClassLoaderReference.APPLICATION, "[[I"));
    /**
     * The hierarchy holds only these two classes and no methods, so OBJECT and INTS resolve to the
     * ClassInfo objects above.
     */
    private final ClassHierarchy hierarchy = new MapClassHierarchy(List.of(object, ints), Map.of());

    // Point 1 allocates an object; 2, 3 and 4 int arrays of length v6 = 0, v7 = 4 and v8 (not a
    // constant); 5 a two-dimensional array.
    private final Map<ProgramPoint, ClassInfo> allocated = Map.of(new ProgramPoint(1), object,
            new ProgramPoint(2), ints, new ProgramPoint(3), ints, new ProgramPoint(4), ints, new ProgramPoint(5), matrix);
    /**
     * Point 5 has no slot in this table; it is used only with newIndexedNode below.
     */
    private final CallSiteTable table = new CallSiteTable(
            Map.of(new ProgramPoint(1), 0, new ProgramPoint(2), 1, new ProgramPoint(3), 2, new ProgramPoint(4), 3),
            new Object[] {new SsaInstruction(5), new SsaInstruction(6), new SsaInstruction(7), new SsaInstruction(8)},
            new CallSiteTable.SymbolTable(Map.of(6, 0, 7, 4)));
    private final CallSite site = new CallSite("com.x.A.m()V", null, table);

    /**
     * Each factory gets fresh options whose info table ignores the call site and looks the point
     * up in allocated, so an unlisted point such as 9 gives null.
     */
    private DefaultNodeFactory factory(boolean useBoundNodes, boolean objectNodes) {
        AnalysisOptions options = new AnalysisOptions(null, List.of());
        options.infoTable = (callSite, point) -> allocated.get(point);
        options.useBoundNodes = useBoundNodes;
        options.objectNodes = objectNodes;
        return new DefaultNodeFactory(options, hierarchy);
    }

    /**
     * The cast fails the test if a factory returns anything other than a DefaultNode.
     */
    private static CallSite siteOf(Filter node) {
        return ((DefaultNode) node).callSite;
    }

    @Test
    void newNodeByInfoLengthAndSelector() {
        DefaultNodeFactory plain = factory(false, false);
        DefaultNodeFactory bound = factory(true, false);
        // Point 9 is missing from allocated, so the info lookup gives null and newNode returns
        // null.
        assertNull(bound.newNode(site, new ProgramPoint(9)));
        Filter node = bound.newNode(site, new ProgramPoint(1));
        assertEquals(DefaultNode.class, node.getClass());
        assertSame(site, siteOf(node));
        // Only an array of constant length 0, and only with bound nodes on, gets a BoundNode.
        assertEquals(BoundNode.class, bound.newNode(site, new ProgramPoint(2)).getClass());
        assertEquals(DefaultNode.class, plain.newNode(site, new ProgramPoint(2)).getClass());
        assertEquals(DefaultNode.class, bound.newNode(site, new ProgramPoint(3)).getClass());
        assertEquals(DefaultNode.class, bound.newNode(site, new ProgramPoint(4)).getClass());

        // In a context that leads back to an earlier site of the same method, through the site
        // that allocated the receiver or the caller site, however far, the node is that site's.
        CallSite inOther = new CallSite("com.x.B.n()V", new ArrayContentSelector(site), table);
        // Trace of the chain: viaOther is in com.x.A.m, and its receiver was allocated at inOther
        // in com.x.B.n. inOther's selector refers back to site, which is also in com.x.A.m. After
        // two steps the factory therefore returns site.
        CallSite viaOther = new CallSite("com.x.A.m()V", new ReceiverSelector(new DefaultNode(inOther, new ProgramPoint(1), object)), table);
        assertSame(site, siteOf(plain.newNode(viaOther, new ProgramPoint(1))));
        // No earlier site of the method, or a receiver allocated nowhere: the site stays.
        CallSite noMatch = new CallSite("com.x.C.k()V", new ReceiverSelector(new DefaultNode(site, new ProgramPoint(1), object)), table);
        assertSame(noMatch, siteOf(plain.newNode(noMatch, new ProgramPoint(1))));
        // A PointerNode carries no allocating call site, so the walk ends at once.
        CallSite unallocated = new CallSite("com.x.A.m()V", new ReceiverSelector(new PointerNode(object)), table);
        assertSame(unallocated, siteOf(plain.newNode(unallocated, new ProgramPoint(1))));
    }

    @Test
    void indexedPointerSelectorAndValueNodes() {
        DefaultNodeFactory objects = factory(false, true);
        DefaultNodeFactory classes = factory(false, false);
        // The index is passed through unchanged, and the node keeps point 5's matrix type.
        IndexedNode<?> indexed = (IndexedNode<?>) classes.newIndexedNode(site, new ProgramPoint(5), 1);
        assertEquals(1, indexed.index);
        assertSame(matrix, indexed.getClassInfo());
        assertNull(classes.newIndexedNode(site, new ProgramPoint(9), 1));

        // With object nodes the tag or value is kept; without them a node stands for the class.
        ObjectPointerNode<?> tagged = (ObjectPointerNode<?>) objects.newPointerNode(OBJECT, "tag");
        assertEquals("tag", tagged.value);
        assertSame(object, tagged.getClassInfo());
        // Without object nodes the tag is dropped and a plain PointerNode of the class is
        // returned.
        assertEquals(PointerNode.class, classes.newPointerNode(OBJECT, "tag").getClass());
        ObjectPointerNode<?> value = (ObjectPointerNode<?>) objects.newValueNode(42, INTS);
        assertEquals(42, value.value);
        assertSame(ints, value.getClassInfo());
        assertEquals(PointerNode.class, classes.newValueNode(42, INTS).getClass());
        // Even with object nodes on, the selector factory returns a plain PointerNode of the class
        // OBJECT names.
        Filter raised = objects.newSelectorNode(site, new CallSiteKey(3), OBJECT);
        assertEquals(PointerNode.class, raised.getClass());
        assertSame(object, raised.getClassInfo());
    }

    @Test
    void parseScriptKeepsTheLinesOfAShebangFile(@TempDir File dir) throws Exception {
        File script = new File(dir, "cli.js");
        Files.writeString(script.toPath(), "#!/usr/bin/env node\nvar answer = 42;\n");
        AstRoot root = DefaultNodeFactory.parseScript(script.getPath());
        assertEquals(2, ((AstNode) root.getFirstChild()).getLineno());
        assertTrue(root.toSource().contains("var answer = 42;"));
    }
}
