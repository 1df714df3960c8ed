package padre;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;

/**
 * A vertex of a network. It carries the cluster of taxa below it; a leaf also has the label of its
 * taxon. The children lists are the structure of a network; the parent lists are rebuilt from
 * them by Network.convertToArray.
 */
public class Vertex {
    private static Vertex voriginal, vclone;
    private static boolean paintVertices = false;
    private static boolean labelInternalVertices = false;

    ArrayList<Vertex> children = new ArrayList<Vertex>();
    ArrayList<Vertex> parents = new ArrayList<Vertex>();
    private Cluster cluster;
    private String label;
    private boolean flag = false;
    /** The isomorphism code, as of the last computeIsomorphismCode. */
    String code;
    /** Layout: leaves below, levels below, and the position in the drawing. */
    int width, height, x, y;

    /**
     * An internal vertex, without a cluster until one is set.
     */
    public Vertex() {
    }

    /**
     * A leaf labelled by a taxon; its cluster is {label}.
     */
    public Vertex(String label) {
        this.label = label;
        setCluster(new Cluster(new String[] {label}));
    }

    public Cluster getCluster() {
        return cluster;
    }

    /**
     * Sets the cluster and points it back at this vertex.
     */
    public void setCluster(Cluster cluster) {
        this.cluster = cluster;
        cluster.setVertex(this);
    }

    /**
     * The cluster that labels this vertex; the same as getCluster().
     */
    public Cluster getClusterLabel() {
        return cluster;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Adds the edge this -> child. The child's former parents keep it in their child lists.
     */
    public void addChild(Vertex child) {
        children.add(child);
        child.parents.add(this);
    }

    public int getOutDegree() {
        return children.size();
    }

    public Vertex getChildVertexAt(int i) {
        return children.get(i);
    }

    public int getInDegree() {
        return parents.size();
    }

    public Vertex getParentAt(int i) {
        return parents.get(i);
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    /**
     * Splits the children into those at the given indices and the rest. A part of more than one
     * child goes under a new child vertex, so this vertex ends with two children. The new
     * vertices get their clusters from Network.recomputeClusterCodes.
     */
    public void pushOutChildren(int[] childIndices) {
        ArrayList<Vertex> listed = new ArrayList<Vertex>();
        for (int i : childIndices) {
            listed.add(children.get(i));
        }
        ArrayList<Vertex> rest = new ArrayList<Vertex>(children);
        rest.removeAll(listed);
        children.clear();
        pushOut(listed);
        pushOut(rest);
    }

    private void pushOut(ArrayList<Vertex> part) {
        if (part.size() == 1) {
            children.add(part.get(0));
            return;
        }
        Vertex v = new Vertex();
        addChild(v);
        for (Vertex child : part) {
            v.addChild(child);
        }
    }

    /**
     * Computes the code of this vertex and every vertex below it: equal codes mean equal
     * subtrees up to the order of children, own elements included. A leaf's code is its label.
     */
    public String computeIsomorphismCode() {
        if (label != null) {
            code = label;
            return code;
        }
        ArrayList<String> parts = getOwnElements();
        for (Vertex child : children) {
            parts.add(child.computeIsomorphismCode());
        }
        Collections.sort(parts);
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < parts.size(); i++) {
            sb.append(i == 0 ? "" : ",").append(parts.get(i));
        }
        code = sb.append(')').toString();
        return code;
    }

    /**
     * The sum of the children's clusters.
     */
    Cluster getSumOfChildren() {
        Cluster sum = new Cluster();
        for (Vertex child : children) {
            sum = sum.getUnionWith(child.getCluster());
        }
        return sum;
    }

    /**
     * The elements of the cluster that no child holds, by multiplicity, in sorted order.
     */
    ArrayList<String> getOwnElements() {
        Hashtable<String, Integer> below = getSumOfChildren().toFrequencyTable();
        ArrayList<String> own = new ArrayList<String>();
        for (String e : cluster.getElements()) {
            Integer n = below.get(e);
            if (n == null || n.intValue() == 0) {
                own.add(e);
            } else {
                below.put(e, new Integer(n.intValue() - 1));
            }
        }
        return own;
    }

    /**
     * A copy without edges: label, flag and a clone of the cluster. Records the copy of the
     * vertex named by setVoriginal.
     */
    Vertex copy() {
        Vertex v = new Vertex();
        v.label = label;
        v.flag = flag;
        v.setCluster(cluster.clone());
        if (this == voriginal) {
            vclone = v;
        }
        return v;
    }

    /**
     * Draws the edges to the children, then the vertex: a dot when vertices are painted, the
     * label of a leaf, and the cluster of a childless or, when asked, an internal vertex.
     */
    void paint(Graphics2D g, boolean straightEdges) {
        g.setColor(Color.BLACK);
        for (Vertex child : children) {
            if (straightEdges) {
                g.drawLine(x, y, child.x, child.y);
            } else {
                int middle = y + Network.ROW / 2;
                g.drawLine(x, y, x, middle);
                g.drawLine(x, middle, child.x, middle);
                g.drawLine(child.x, middle, child.x, child.y);
            }
        }
        g.setColor(flag ? Color.RED : Color.BLACK);
        if (paintVertices) {
            g.fillOval(x - 3, y - 3, 7, 7);
        }
        if (children.isEmpty()) {
            g.drawString(label != null ? label : cluster.toString(), x - 3, y + 16);
        } else if (labelInternalVertices) {
            g.drawString(cluster.toString(), x + 5, y - 5);
        }
    }

    /**
     * Names the vertex whose copy the next Network.clone records.
     */
    public static void setVoriginal(Vertex v) {
        voriginal = v;
    }

    public static Vertex getVclone() {
        return vclone;
    }

    public static void setPaintVertices(boolean paint) {
        paintVertices = paint;
    }

    public static void setLabelInternalVertices(boolean labelInternal) {
        labelInternalVertices = labelInternal;
    }
}
