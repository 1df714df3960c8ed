package padre;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads trees and cluster sets into networks, and writes output files.
 */
public class IOHandler {

    /**
     * Reads one tree in Newick format. Branch lengths, internal labels and support values are
     * skipped, and the closing semicolon is optional. Every vertex carries its cluster.
     */
    public static Network buildTreeFromNewick(String newick, String name) {
        ArrayList<Vertex> root = new ArrayList<Vertex>();
        root.add(readSubtree(newick.replaceAll("\\s", ""), new int[1]));
        return new Network(root, name);
    }

    /**
     * Reads the subtree that starts at pos[0] and leaves pos[0] behind it.
     */
    private static Vertex readSubtree(String newick, int[] pos) {
        Vertex v;
        if (newick.charAt(pos[0]) == '(') {
            v = new Vertex();
            do {
                pos[0]++;
                v.addChild(readSubtree(newick, pos));
            } while (newick.charAt(pos[0]) == ',');
            pos[0]++;
            readName(newick, pos);
            v.setCluster(v.getSumOfChildren());
        } else {
            v = new Vertex(readName(newick, pos));
        }
        if (pos[0] < newick.length() && newick.charAt(pos[0]) == ':') {
            pos[0]++;
            readName(newick, pos);
        }
        return v;
    }

    private static String readName(String newick, int[] pos) {
        int start = pos[0];
        while (pos[0] < newick.length() && "(),:;".indexOf(newick.charAt(pos[0])) < 0) {
            pos[0]++;
        }
        return newick.substring(start, pos[0]);
    }

    /**
     * One vertex per cluster, with its own clone of it, and an edge from each cluster to each
     * one it strictly contains with none strictly between them.
     *
     * @return the network, or null for no clusters.
     */
    public static Network buildNetworkFromCSV(Cluster[] c) {
        if (c.length == 0) {
            return null;
        }
        ArrayList<Vertex> vertices = new ArrayList<Vertex>();
        boolean[][] contains = new boolean[c.length][c.length];
        for (int i = 0; i < c.length; i++) {
            Vertex v = new Vertex();
            v.setCluster(c[i].clone());
            vertices.add(v);
            for (int j = 0; j < c.length; j++) {
                contains[i][j] = c[i].isParentOf(c[j]);
            }
        }
        for (int i = 0; i < c.length; i++) {
            for (int j = 0; j < c.length; j++) {
                boolean between = false;
                for (int k = 0; k < c.length; k++) {
                    between = between || (contains[i][k] && contains[k][j]);
                }
                if (contains[i][j] && !between) {
                    vertices.get(i).addChild(vertices.get(j));
                }
            }
        }
        return new Network(vertices, null);
    }

    /**
     * As buildNetworkFromCSV(c); with asTree, a result that is not a consistent tree is replaced
     * by a valid tree of its semi-resolved graph.
     */
    public static Network buildNetworkFromCSV(Cluster[] c, boolean asTree) {
        Network network = buildNetworkFromCSV(c);
        if (asTree && !network.isValidSRG()) {
            network.convertToSRG();
            return network.getValidTree();
        }
        return network;
    }

    /**
     * Reads a cluster set file, one cluster a line, into the network of its clusters, named
     * after the file.
     */
    public static Network readClusterSet(File file) throws IOException {
        ArrayList<Cluster> clusters = new ArrayList<Cluster>();
        for (String line : readLines(file)) {
            clusters.add(new Cluster(line, true));
        }
        Network network = buildNetworkFromCSV(clusters.toArray(new Cluster[clusters.size()]));
        network.setName(file.getName());
        return network;
    }

    /**
     * The lines of a file that are not blank.
     */
    public static ArrayList<String> readLines(File file) throws IOException {
        ArrayList<String> lines = new ArrayList<String>();
        BufferedReader in = new BufferedReader(new FileReader(file));
        try {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (line.trim().length() > 0) {
                    lines.add(line);
                }
            }
        } finally {
            in.close();
        }
        return lines;
    }

    /**
     * Writes data to the file, replacing it. A failure is reported on stderr.
     */
    public static void outputData(String data, String fileName) {
        try {
            FileWriter out = new FileWriter(fileName);
            out.write(data);
            out.close();
        } catch (IOException e) {
            System.err.println("Could not write " + fileName + ": " + e.getMessage());
        }
    }
}
