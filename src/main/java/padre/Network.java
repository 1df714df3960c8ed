package padre;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * A rooted graph of vertices, each carrying a cluster. The children lists are the structure;
 * convertToArray rebuilds the vertex list and the parent lists from the top vertices down.
 */
public class Network {
    /** Drawing: pixels per leaf column, per level, and around the drawing. */
    static final int COLUMN = 60, ROW = 50, MARGIN = 30;

    private ArrayList<Vertex> vertices;
    private String name;
    private boolean straightEdges = true;
    private boolean reposition = true;
    private Dimension size;

    /**
     * A network of the given vertices and all below them.
     */
    public Network(ArrayList<Vertex> vertices, String name) {
        this.vertices = vertices;
        this.name = name;
        convertToArray();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The first vertex without a parent.
     */
    public Vertex getRoot() {
        for (Vertex v : vertices) {
            if (v.getInDegree() == 0) {
                return v;
            }
        }
        return null;
    }

    /**
     * The vertices, parents before children, as of the last convertToArray.
     */
    public ArrayList<Vertex> getVertices() {
        return vertices;
    }

    /**
     * Rebuilds the vertex list and the parent lists from the vertices without a parent, each
     * reachable vertex once and after all its parents.
     */
    public void convertToArray() {
        ArrayList<Vertex> reached = new ArrayList<Vertex>();
        for (Vertex v : vertices) {
            if (v.getInDegree() == 0) {
                reached.add(v);
            }
        }
        ArrayList<Vertex> order = new ArrayList<Vertex>(reached);
        Hashtable<Vertex, Integer> edgesIn = new Hashtable<Vertex, Integer>();
        for (int i = 0; i < reached.size(); i++) {
            for (Vertex child : reached.get(i).children) {
                Integer n = edgesIn.get(child);
                if (n == null) {
                    reached.add(child);
                    child.parents.clear();
                    n = new Integer(0);
                }
                edgesIn.put(child, new Integer(n.intValue() + 1));
            }
        }
        for (int i = 0; i < order.size(); i++) {
            Vertex v = order.get(i);
            for (Vertex child : v.children) {
                child.parents.add(v);
                if (child.parents.size() == edgesIn.get(child).intValue()) {
                    order.add(child);
                }
            }
        }
        vertices = order;
    }

    /**
     * A deep copy, with clones of the clusters pointing at the new vertices.
     */
    public Network clone() {
        convertToArray();
        Hashtable<Vertex, Vertex> copyOf = new Hashtable<Vertex, Vertex>();
        ArrayList<Vertex> copies = new ArrayList<Vertex>();
        for (Vertex v : vertices) {
            Vertex copy = v.copy();
            copyOf.put(v, copy);
            copies.add(copy);
        }
        for (Vertex v : vertices) {
            for (Vertex child : v.children) {
                copyOf.get(v).addChild(copyOf.get(child));
            }
        }
        Network network = new Network(copies, name);
        network.straightEdges = straightEdges;
        return network;
    }

    /**
     * True when both roots have equal isomorphism codes, which the caller computes first. Like
     * Cluster.equals(Cluster) it does not override equals(Object), so lists still remove a
     * network by identity.
     */
    public boolean equals(Network network) {
        return getRoot().code.equals(network.getRoot().code);
    }

    /**
     * The clusters of all vertices but the leaves, root first.
     */
    public Cluster[] getClusters() {
        ArrayList<Cluster> clusters = new ArrayList<Cluster>();
        for (Vertex v : vertices) {
            if (v.getLabel() == null) {
                clusters.add(v.getCluster());
            }
        }
        return clusters.toArray(new Cluster[clusters.size()]);
    }

    /**
     * The cluster labels of all vertices, in the order of getVertices().
     */
    public Cluster[] getClusterLabels() {
        Cluster[] labels = new Cluster[vertices.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = vertices.get(i).getClusterLabel();
        }
        return labels;
    }

    /**
     * Exactly one vertex without a parent and none with more than one.
     */
    public boolean isTree() {
        convertToArray();
        int tops = 0;
        for (Vertex v : vertices) {
            if (v.getInDegree() == 0) {
                tops++;
            } else if (v.getInDegree() > 1) {
                return false;
            }
        }
        return tops == 1;
    }

    /**
     * For every vertex, the sum of its children's clusters fits in its own cluster.
     */
    public boolean isConsistant() {
        convertToArray();
        for (Vertex v : vertices) {
            if (!Cluster.isParentOf(v.getCluster(), v.getSumOfChildren(), true)) {
                return false;
            }
        }
        return true;
    }

    public boolean isValidSRG() {
        return isTree() && isConsistant();
    }

    /**
     * Gives every vertex as parents all vertices whose cluster strictly contains its own.
     */
    public void convertToSRG() {
        for (Vertex parent : vertices) {
            for (Vertex child : vertices) {
                if (parent.getCluster().isParentOf(child.getCluster()) && !parent.children.contains(child)) {
                    parent.addChild(child);
                }
            }
        }
        convertToArray();
    }

    /**
     * Searches the parent choices of a semi-resolved graph for one that keeps one parent per
     * vertex and gives a consistent tree.
     *
     * @return that tree, or null if there is none.
     */
    public Network getValidTree() {
        convertToArray();
        ArrayList<Hashtable<String, Integer>> room = new ArrayList<Hashtable<String, Integer>>();
        for (Vertex v : vertices) {
            if (v.getInDegree() == 0 && room.size() > 0) {
                return null;
            }
            room.add(v.getCluster().toFrequencyTable());
        }
        int[] parentIndex = new int[vertices.size()];
        if (!chooseParents(1, parentIndex, room)) {
            return null;
        }
        Network tree = clone();
        ArrayList<Vertex> copies = tree.getVertices();
        for (Vertex v : copies) {
            v.children.clear();
            v.parents.clear();
        }
        for (int i = 1; i < copies.size(); i++) {
            copies.get(parentIndex[i]).addChild(copies.get(i));
        }
        tree.convertToArray();
        return tree;
    }

    /**
     * Chooses a parent for vertex i and those after it, each taking its cluster from the room
     * left in its parent.
     */
    private boolean chooseParents(int i, int[] parentIndex, ArrayList<Hashtable<String, Integer>> room) {
        if (i == vertices.size()) {
            return true;
        }
        Vertex v = vertices.get(i);
        Hashtable<String, Integer> need = v.getCluster().toFrequencyTable();
        for (Vertex parent : v.parents) {
            int p = vertices.indexOf(parent);
            if (move(need, room.get(p), -1)) {
                parentIndex[i] = p;
                if (chooseParents(i + 1, parentIndex, room)) {
                    return true;
                }
                move(need, room.get(p), 1);
            }
        }
        return false;
    }

    /**
     * Adds sign times the counts of need to room, unless that leaves a count below zero.
     */
    private static boolean move(Hashtable<String, Integer> need, Hashtable<String, Integer> room, int sign) {
        for (String e : need.keySet()) {
            if (room.get(e) == null || room.get(e).intValue() + sign * need.get(e).intValue() < 0) {
                return false;
            }
        }
        for (String e : need.keySet()) {
            room.put(e, new Integer(room.get(e).intValue() + sign * need.get(e).intValue()));
        }
        return true;
    }

    /**
     * Gives every vertex but the leaves a leaf child for each of its own elements.
     */
    public void addAllTrivialClusters() {
        convertToArray();
        for (Vertex v : vertices) {
            if (v.getLabel() == null) {
                for (String e : v.getOwnElements()) {
                    v.addChild(new Vertex(e));
                }
            }
        }
        convertToArray();
    }

    /**
     * The first vertex, parents before children, with more than two children; null if none.
     */
    public Vertex getFirstVertexOfHighOutDegree() {
        convertToArray();
        for (Vertex v : vertices) {
            if (v.getOutDegree() > 2) {
                return v;
            }
        }
        return null;
    }

    /**
     * Gives each vertex without a cluster the sum of its children's clusters, bottom-up.
     */
    public void recomputeClusterCodes() {
        convertToArray();
        for (int i = vertices.size() - 1; i >= 0; i--) {
            Vertex v = vertices.get(i);
            if (v.getCluster() == null) {
                v.setCluster(v.getSumOfChildren());
            }
        }
    }

    /**
     * Starts folding this multi-labelled tree into a phylogenetic network, in place: trivial
     * clusters are added, then vertices with isomorphic subtrees are merged into one that keeps
     * all their incoming edges. The result is shown in p unless p is null.
     *
     * @return the thread that does the work.
     */
    public Thread runMulTreeToPhylogeneticNetwork(final Padre p) {
        Thread thread = new Thread() {
                public void run() {
                    addAllTrivialClusters();
                    getRoot().computeIsomorphismCode();
                    Hashtable<String, Vertex> kept = new Hashtable<String, Vertex>();
                    for (Vertex v : vertices) {
                        Vertex k = kept.get(v.code);
                        if (k == null) {
                            kept.put(v.code, v);
                        } else {
                            for (Vertex parent : v.parents) {
                                parent.children.set(parent.children.indexOf(v), k);
                            }
                        }
                    }
                    convertToArray();
                    if (p != null) {
                        p.setNetwork(Network.this);
                    }
                }
            };
        thread.start();
        return thread;
    }

    /**
     * The incoming edges beyond the first, summed over all vertices.
     */
    public int getHybridNumber() {
        int hybridNumber = 0;
        for (Vertex v : vertices) {
            hybridNumber += Math.max(0, v.getInDegree() - 1);
        }
        return hybridNumber;
    }

    /**
     * True draws edges as straight lines, false as rectangular ones.
     */
    public void switchEdgeStyle(boolean straight) {
        straightEdges = straight;
    }

    /**
     * Recomputes each vertex's layout width (leaves below it) and height (levels below it).
     */
    public void correct() {
        for (int i = vertices.size() - 1; i >= 0; i--) {
            Vertex v = vertices.get(i);
            v.width = v.children.isEmpty() ? 1 : 0;
            v.height = 0;
            for (Vertex child : v.children) {
                v.width += child.width;
                v.height = Math.max(v.height, child.height + 1);
            }
        }
    }

    /**
     * The positions are recomputed before the next drawing.
     */
    public void requestRepositionNodes() {
        reposition = true;
    }

    /**
     * Positions the vertices if asked to and returns the size of the drawing. Leaves are at the
     * bottom; the top vertices stand side by side, each over the width of its leaves.
     */
    public Dimension getDrawingSize() {
        if (reposition) {
            correct();
            int left = 0, levels = 0;
            for (Vertex v : vertices) {
                if (v.getInDegree() == 0) {
                    levels = Math.max(levels, v.height);
                }
            }
            Hashtable<Vertex, Vertex> placed = new Hashtable<Vertex, Vertex>();
            for (Vertex v : vertices) {
                if (v.getInDegree() == 0) {
                    place(v, left, levels, placed);
                    left += v.width;
                }
            }
            size = new Dimension(2 * MARGIN + left * COLUMN + 100, 2 * MARGIN + levels * ROW + 20);
            reposition = false;
        }
        return size;
    }

    private void place(Vertex v, int left, int levels, Hashtable<Vertex, Vertex> placed) {
        if (placed.put(v, v) != null) {
            return;
        }
        v.x = MARGIN + left * COLUMN + v.width * COLUMN / 2;
        v.y = MARGIN + (levels - v.height) * ROW;
        for (Vertex child : v.children) {
            place(child, left, levels, placed);
            left += child.width;
        }
    }

    /**
     * Draws every vertex and edge.
     */
    public void paint(Graphics2D g) {
        getDrawingSize();
        for (Vertex v : vertices) {
            v.paint(g, straightEdges);
        }
    }
}
