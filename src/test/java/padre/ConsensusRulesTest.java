/*
 * Calls the consensus building blocks directly. It covers Newick parsing, the consensus multiset,
 * bucket assignment, the valid tree of a semi-resolved graph, hybrid numbers from folding,
 * enumeration of child assignments, and reading a cluster-set file. Networks are built either from
 * Newick strings or from Cluster arrays whose strings list comma-separated elements, and repeated
 * elements form multisets. Only the cluster-set test touches the disk, writing through
 * CommandLineTest.writeFile into the working directory.
 */
package padre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Hashtable;

import org.junit.Test;

/**
 * The rules that the consensus rests on.
 */
public class ConsensusRulesTest {

    static Network tree(String newick) {
        return IOHandler.buildTreeFromNewick(newick, "t");
    }

    static Cluster[] clusters(String... csv) {
        Cluster[] c = new Cluster[csv.length];
        for (int i = 0; i < c.length; i++) {
            c[i] = new Cluster(csv[i]);
        }
        return c;
    }

    static int hybridNumber(String newick) {
        Network network = tree(newick);
        // Folding runs on its own thread. The loop busy-waits for it to stop before
        // convertToArray, and only then is the hybrid number read.
        Thread thread = network.runMulTreeToPhylogeneticNetwork(null);
        while (thread.isAlive()) {
        }
        network.convertToArray();
        return network.getHybridNumber();
    }

    @Test
    public void newickReadingSkipsLengthsLabelsAndSupportValues() {
        // Surrounding spaces, branch lengths, the support 95 and the labels x and root must all be
        // skipped. That leaves the root plus two inner vertices plus five leaves, which is 8
        // vertices, and three clusters with the root's first.
        Network t = tree(" ((a:0.1, b:2)95:0.3,(c,d)x:1,e)root ");
        assertEquals("{a,b,c,d,e}", t.getRoot().getCluster().toString());
        Cluster[] c = t.getClusters();
        assertEquals(3, c.length);
        assertEquals("{a,b}", c[1].toString());
        assertEquals("{c,d}", c[2].toString());
        assertTrue(c[2].getVertex().getParentAt(0) == t.getRoot());
        assertEquals(8, t.getVertices().size());
    }

    @Test
    public void consensusMultisetTakesTheCopiesThatHalfTheTreesReach() {
        // a occurs 2, 2, 1 and 1 times, so two of four trees reach two copies and a gets 2. e
        // occurs only in the second tree, so it gets 0.
        Network[] t = {tree("((a,b),(a,c));"), tree("((a,b),(a,c),e);"), tree("(a,b,c);"), tree("(a,b,c);")};
        Hashtable<String, Integer> m = ConsensusMethod.determineConsensusMultiset(t);
        assertEquals(Integer.valueOf(2), m.get("a"));
        assertEquals(Integer.valueOf(1), m.get("b"));
        assertEquals(Integer.valueOf(0), m.get("e"));
    }

    @Test
    public void bucketAssignmentKeepsEachBucketATree() {
        Cluster[] buckets = clusters("a,a,b,b,c,d", "a,b,c", "a,b,d");
        assertEquals(7, ConsensusMethod.assignToBucketAll(buckets, clusters("a,b", "a,b")).size());
        // e lies in no bucket, so {a,e} has no assignment at all.
        assertEquals(0, ConsensusMethod.assignToBucketAll(buckets, clusters("a,e")).size());
    }

    @Test
    public void validTreeIsFoundInTheSemiResolvedGraphOrNull() {
        Network network = IOHandler.buildNetworkFromCSV(clusters("a,a,b,b,c", "a,b,c", "a,b", "a,b"));
        assertTrue(network.isTree());
        // The first cluster holds a and b twice, which passes the tree check but fails the
        // consistency check.
        assertFalse(network.isConsistant());
        network.convertToSRG();
        Network tree = network.getValidTree();
        assertNotNull(tree);
        assertTrue(tree.isValidSRG());
        assertEquals(2, tree.getRoot().getOutDegree());

        // Without the doubled root, {a,b,c} cannot take both copies of {a,b}, and no valid tree is
        // expected.
        network = IOHandler.buildNetworkFromCSV(clusters("a,b,c", "a,b", "a,b"));
        network.convertToSRG();
        assertNull(network.getValidTree());
        assertFalse(IOHandler.buildNetworkFromCSV(clusters("a,b", "c,d")).isTree());
    }

    @Test
    public void foldingCountsTheHybridNumber() {
        // Each multi-labelled tree repeats a leaf or a whole (a,b) subtree once and folds to
        // hybrid number 1. The plain tree gives 0.
        assertEquals(1, hybridNumber("((a,b),(a,c));"));
        assertEquals(1, hybridNumber("(((a,b),c),((a,b),d));"));
        assertEquals(0, hybridNumber("((a,b),(c,d));"));
    }

    @Test
    public void resolutionListsEveryChoiceOfDistinctChildren() {
        assertEquals(6 * 5 * 4, ConsensusMethod.getAllAssignmentsStart(2, 6).size());
        Network star = tree("(a,b,c,d,e)");
        // Marking the root makes the clone expose its counterpart through getVclone, so the push
        // below acts on the copy only.
        Vertex.setVoriginal(star.getRoot());
        Network copy = star.clone();
        // Child indices 3 and 1 are d and b, so the root splits into {b,d} and {a,c,e}. The
        // original keeps its five children.
        Vertex.getVclone().pushOutChildren(new int[] {3, 1});
        copy.recomputeClusterCodes();
        assertEquals(2, copy.getRoot().getOutDegree());
        assertEquals("{b,d}", copy.getRoot().getChildVertexAt(0).getCluster().toString());
        assertEquals("{a,c,e}", copy.getRoot().getChildVertexAt(1).getCluster().toString());
        assertEquals(5, star.getRoot().getOutDegree());
    }

    @Test
    public void clusterSetFileBuildsItsNetworkOrFails() throws Exception {
        // Each line reads index, tab, size, tab, then space-separated elements closed by "}".
        // {c,d} does not lie inside {a,b,c}, and the result is expected not to be a tree.
        CommandLineTest.writeFile("set.txt", "1\t3\ta b c}", "", "2\t2\ta b}", "3\t2\tc d}");
        Network network = IOHandler.readClusterSet(new File("set.txt"));
        assertEquals("set.txt", network.getName());
        assertEquals(3, network.getVertices().size());
        assertFalse(network.isTree());
        assertEquals("{a,b}", network.getVertices().get(0).getChildVertexAt(0).getCluster().toString());
        CommandLineTest.writeFile("bad.txt", "a b c");
        try {
            IOHandler.readClusterSet(new File("bad.txt"));
            // This AssertionError is not caught by the handler below, so a file without tabs that
            // parses anyway fails the test.
            assertTrue(false);
        } catch (ArrayIndexOutOfBoundsException e) {
        }
    }
}
