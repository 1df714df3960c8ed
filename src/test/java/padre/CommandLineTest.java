/*
 * Runs the command-line consensus end to end. Each test writes a Newick file into the working
 * directory, calls CLI.main through run so standard output is captured, and then checks three
 * things: the printed tree list, the files written beside the input, and the resolved trees read
 * by reflection from ConsensusMethod's static rTrees field. CLI.output is static and outlives a
 * test, so resetOutputMode puts it back to 1 before each one because some tests pass -output. The
 * exit-status test starts separate JVMs, since a status of 1 can only be seen from outside the
 * process.
 */
package padre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * The command-line consensus, run through CLI.main in the working directory.
 */
public class CommandLineTest {

    @Before
    public void resetOutputMode() {
        CLI.output = 1;
    }

    static void writeFile(String name, String... lines) throws Exception {
        // Each string becomes one line and any existing file is overwritten, so an empty string
        // yields a blank line in the input.
        Files.write(Paths.get(name), Arrays.asList(lines));
    }

    static String read(String name) throws Exception {
        // Decodes with the platform default charset, which is enough for the ASCII files checked
        // here.
        return new String(Files.readAllBytes(Paths.get(name)));
    }

    /** Runs CLI.main and returns what it printed. */
    static String run(String... args) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The real stream is kept so that the finally block restores it even when CLI.main throws;
        // otherwise later tests would print into a dead buffer.
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out));
        try {
            CLI.main(args);
        } finally {
            System.setOut(stdout);
        }
        return out.toString();
    }

    /** The resolved trees that the last consensus left behind. */
    @SuppressWarnings("unchecked")
    static ArrayList<Network> resolvedTrees() throws Exception {
        // The field is read with setAccessible, and get(null) works because it is static. It holds
        // whatever the most recent consensus in this JVM left, so each test must read it after its
        // own run.
        Field f = ConsensusMethod.class.getDeclaredField("rTrees");
        f.setAccessible(true);
        return (ArrayList<Network>) f.get(null);
    }

    /**
     * Matching is on the toString form such as "{a,b}", so the expected text must follow Cluster's
     * own element order and braces.
     */
    static boolean holds(Network tree, String cluster) {
        for (Cluster c : tree.getClusters()) {
            if (c.toString().equals(cluster)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void consensusOfEqualTreesWritesOneTreeAndItsFiles() throws Exception {
        // The blank second line sits between identical trees. The expected .clu text is the leaf
        // set, the count 3 and then exactly three cluster lines.
        writeFile("same.nwk", "((a,b),(c,d));", "", "((a,b),(c,d));", "((a,b),(c,d));");
        String out = run("same.nwk", "2");
        assertTrue(out.contains("Tree 1. Hybrid Number=0"));
        assertFalse(out.contains("Tree 2."));
        assertEquals("a b c d\n3\na b c d\na b\nc d\n", read("same.nwk.clu"));
        assertTrue(read("same.nwk.stats").contains("Number of elements = 4\nMax multiplicity = 1"));
        assertTrue(new File("same.nwk.sec").exists());
        // A single consensus tree gives a -1 image and no -2 image.
        assertTrue(new File("same.nwk-1.png").exists());
        assertFalse(new File("same.nwk-2.png").exists());
    }

    @Test
    public void identicalResolvedTreesOfMultiLabelledTreesLeaveOneWithHybridNumberOne() throws Exception {
        writeFile("mul.nwk", "(((a,b),c),((a,b),d));", "(((a,b),c),((a,b),d));", "(((a,b),c),((a,b),d));");
        // With -output 3 the image is named mul.nwk.png, without a tree number.
        String out = run("mul.nwk", "3", "-output", "3");
        assertTrue(out.contains("Tree 1. Hybrid Number=1"));
        assertFalse(out.contains("Tree 2."));
        assertTrue(new File("mul.nwk.png").exists());
        Network tree = resolvedTrees().get(0);
        assertTrue(holds(tree, "{a,b,c}") && holds(tree, "{a,b,d}"));
        // Five clusters are expected, {a,b,c} and {a,b,d} among them.
        assertEquals(5, tree.getClusters().length);
    }

    @Test
    public void starWithTrivialVerticesResolvesToTheFifteenBinaryTrees() throws Exception {
        writeFile("star.nwk", "(a,b,c,d);");
        // Four leaves have 5·3·1 = 15 rooted binary resolutions, so tree 15 must be printed and
        // tree 16 must not.
        String out = run("star.nwk", "1", "-below");
        assertTrue(out.contains("Tree 15. Hybrid Number=0"));
        assertFalse(out.contains("Tree 16."));
        assertEquals(15, resolvedTrees().size());
        assertTrue(new File("star.nwk-15.png").exists());
    }

    @Test
    public void backboneKeepsCompatibleClustersBehindTheRootCluster() throws Exception {
        // The root clusters {a,b,c,d,f} and {a,b,c,d,e} overlap without nesting, so both cannot
        // sit in one tree. The test expects the first to be kept and the second dropped.
        writeFile("four.nwk", "((a,b),c,d,f);", "((c,d),a,b,e);", "((a,b),(c,d),e,f);", "(a,b,c,d,e,f);");
        run("four.nwk", "1", "-backbone", "-output", "2");
        Network backbone = resolvedTrees().get(0);
        assertTrue(holds(backbone, "{a,b}") && holds(backbone, "{c,d}") && holds(backbone, "{a,b,c,d,f}"));
        assertFalse(holds(backbone, "{a,b,c,d,e}"));
        assertTrue(new File("four.nwk-1.png").exists());
    }

    @Test
    public void clustersBelowThresholdAreDroppedOrPlacedAsAmbiguous() throws Exception {
        // {a,b} occurs in 1 of 3 trees, below the threshold 2. Plain runs drop it, while -below
        // yields three trees that all contain it.
        writeFile("below.nwk", "((a,b),c,d);", "(a,b,c,d);", "(a,b,c,d);");
        run("below.nwk", "2");
        assertEquals(1, resolvedTrees().size());
        assertFalse(holds(resolvedTrees().get(0), "{a,b}"));
        run("below.nwk", "2", "-below");
        assertEquals(3, resolvedTrees().size());
        for (Network tree : resolvedTrees()) {
            assertTrue(holds(tree, "{a,b}"));
        }
    }

    @Test
    public void semiResolvedOnlyLeavesTheStarUnresolved() throws Exception {
        writeFile("semi.nwk", "(a,b,c,d);");
        run("semi.nwk", "1", "-below", "-semi");
        assertEquals(1, resolvedTrees().size());
        // With -semi the star stays a single tree whose root keeps all four children, instead of
        // the 15 resolutions.
        assertEquals(4, resolvedTrees().get(0).getRoot().getOutDegree());
    }

    @Test
    public void missingArgumentsAndUnreadableFilesExitWithStatusOne() throws Exception {
        // The child JVM gets the same class directory as CLI and the same java.home runtime, so it
        // runs exactly the code under test.
        String classes = new File(CLI.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        String java = System.getProperty("java.home") + "/bin/java";
        Process p = new ProcessBuilder(java, "-cp", classes, "padre.CLI", "only-a-file.nwk").start();
        assertEquals(1, p.waitFor());
        // A threshold missing after the file name must print usage on standard error.
        assertTrue(new String(p.getErrorStream().readAllBytes()).startsWith("usage:"));
        p = new ProcessBuilder(java, "-cp", classes, "padre.CLI", "no-such-file.nwk", "1").start();
        assertEquals(1, p.waitFor());
        assertTrue(new String(p.getErrorStream().readAllBytes()).contains("no-such-file.nwk"));
    }
}
