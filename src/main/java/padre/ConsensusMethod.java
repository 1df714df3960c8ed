/*
 * Builds consensus trees from an array of input multi-labelled trees. It first computes a
 * consensus multiset of taxa and reduces every input cluster onto it. It then splits the clusters
 * into core clusters and ambiguous clusters, where each ambiguous cluster carries a per-tree copy
 * count, and greedily builds a backbone tree from compatible core clusters. performConsensus then
 * fits ambiguous clusters into the backbone one at a time, optionally resolves the resulting
 * trees, removes duplicates, and ranks them by hybrid number. Results live in static fields shared
 * between calls, so performConsensus must run before showResolvedTree reads rTrees, hybridNumber,
 * clusters and inputTreeIsIncomplete.
 */
package padre;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import javax.swing.JOptionPane;

public abstract class ConsensusMethod {

    private static ArrayList solutions;
    /**
     * Semi-resolved trees: clones of the backbone with ambiguous clusters pushed out under its
     * vertices. Each successful round of performConsensus replaces this list, and resolveTrees
     * consumes it from the front.
     */
    private static ArrayList<Network> srTrees;
    /**
     * Trees offered to the user. After sortResolvedTrees, entry i pairs with hybridNumber[i], and
     * showResolvedTree indexes into this list.
     */
    private static ArrayList<Network> rTrees;
    /**
     * Converted clones of rTrees, appended by computeNetworkAndCountInteractionVertices in the
     * order rTrees had at that moment.
     */
    private static ArrayList<Network> networks;
    /**
     * Entry i is the hybrid number read from the network built for rTrees.get(i).
     * sortResolvedTrees rebuilds this array together with rTrees.
     */
    private static int hybridNumber[];
    /**
     * Cluster arrays per input tree, indexed [tree][cluster], after reduction onto the consensus
     * multiset. Later read again to decide which input trees support a displayed cluster.
     */
    private static Cluster clusters[][];
    /**
     * Entry i is true when input tree i's root cluster, reduced onto the consensus multiset, is
     * not equal to that multiset.
     */
    private static boolean inputTreeIsIncomplete[];

    /**
     * DEBUG_MODE - when a new consensus is performed, output lots of text info about it
     */
    public static boolean DEBUG_MODE = false;

    /**
     * Will take all clusters that are below the support threshold and add them as ambitious
     * clusters. The idea is that this flexibility can be useful.
     */
    public static boolean USE_CLUSTERS_LESS_THAN_THRESHOLD = false;

    /**
     * Performs the best consensus algorithm.
     */
    public static void performConsensus(Network[] t, int threshold) {
        ClusterOptionsWindow.setProgressValue(0);
        // Order matters here. The consensus multiset must exist before clusters are reduced onto
        // it, and this call also fills inputTreeIsIncomplete.
        Hashtable<String, Integer> consensusMultiSetHt = determineConsensusMultiset(t);
        clusters = getClustersFromTrees(t);

        long time = System.nanoTime();

        // Also overwrites the cluster stored on each input vertex, so the input networks in t are
        // changed in place.
        clusters = ensureClustersOnMultiset(clusters, consensusMultiSetHt);
        Cluster consensusMultiSetCluster = new Cluster(consensusMultiSetHt);
        // A second Cluster is built from the same table because
        // ensureCoreClustersContainsRootCluster may raise this object's support and add it to
        // coreClusters. consensusMultiSetCluster is used only for the statistics file.
        Cluster multisetCluster = new Cluster(consensusMultiSetHt);
        // X1 holds the taxa of multiplicity one. Any cluster that intersects X1 is classed as core
        // by splitClustersIntoCoreAndAmbiguous.
        Cluster x1 = multisetCluster.getElementsWithMultiplicityOne();
        printMsg("X1:" + x1);

        // compute number of occurrances of each cluster
        ArrayList<Cluster> coreClusters = new ArrayList<Cluster>();
        ArrayList<Cluster> ambiguousClusters = new ArrayList<Cluster>();
        ArrayList<Integer> ambiguousClusterMultiplicity = new ArrayList<Integer>();

        // After this call, ambiguousClusters and ambiguousClusterMultiplicity are parallel lists.
        // Entry i is a cluster together with how many copies of it a single tree held.
        splitClustersIntoCoreAndAmbiguous(x1, coreClusters,
                ambiguousClusters, ambiguousClusterMultiplicity);

        // Remove clusters below the threshold but also ensure that only one
        // instance of the consensus multiset (which has multiplicity equal to
        // maximum in any arbritrary resolution of the trees) can be used...
        printMsg("\nFrequency of ambiguous clusters:-");
        for (int i = 0; i < ambiguousClusters.size(); i++) {
            printMsg(ambiguousClusterMultiplicity.get(i) + " x " + ambiguousClusters.get(i) + ":" + ambiguousClusters.get(i).getSupport());
        }
        printMsg("Number of core clusers (before threshold):" + coreClusters.size());

        // Below-threshold core clusters are dropped, or demoted to ambiguous when
        // USE_CLUSTERS_LESS_THAN_THRESHOLD is set. Ambiguous entries are then filtered by pooled
        // support.
        removeClustersLessThanThreshold(threshold, coreClusters, ambiguousClusters, ambiguousClusterMultiplicity);

        printMsg("The number of core clusters is :" + coreClusters.size());
        printMsg("The number of ambiguous clusters is :" + ambiguousClusters.size());

        // Guarantees the whole multiset is a core cluster with raised support, so the backbone has
        // a root cluster.
        ensureCoreClustersContainsRootCluster(coreClusters, ambiguousClusters, ambiguousClusterMultiplicity, multisetCluster);

        // Try and place as many of the selected core clusters in the backbone tree
        Object[] coreClusterArray = sortCoreClusters(coreClusters);
        ClusterOptionsWindow.setProgressValue(5);

        printMsg("\nFrequency of ambiguous clusters:-");
        for (int i = 0; i < ambiguousClusters.size(); i++) {
            printMsg(ambiguousClusterMultiplicity.get(i) + " x " + ambiguousClusters.get(i) + ":" + ambiguousClusters.get(i).getSupport());
        }
        printMsg("Number of core clusers (before threshold):" + coreClusters.size());
        long time2 = System.nanoTime();

        // Writes the .clu and .stats files from the lists as they stand now, before the greedy
        // selection narrows the core clusters.
        outputRadFiles(consensusMultiSetCluster, multisetCluster, coreClusters, ambiguousClusters);

        long time3 = 0;
        time2 = System.nanoTime();
        // Greedy choice ensures that multiset cluster first
        Cluster cluster[] = getGreedyCompatibleClusters(coreClusterArray);
        // cluster is re-read from the built tree's labels so that its entries match the vertex
        // labels that getNewSrTrees searches for in each clone of the backbone.
        Network backboneTree = IOHandler.buildNetworkFromCSV(cluster);
        backboneTree.switchEdgeStyle(false);
        cluster = backboneTree.getClusterLabels();

        printMsg("The number of compatible core clusters is :" + cluster.length);
        ClusterOptionsWindow.setProgressValue(10);

        // With BACKBONE_ONLY checked, the else branch below outputs the backbone alone, and no
        // ambiguous cluster is placed.
        if (!ClusterOptionsWindow.getCheckBoxValue(ClusterOptionsWindow.BACKBONE_ONLY)) {
            ArrayList<Cluster> compatibleNastyClusters = new ArrayList<Cluster>();

            for (int i = 0; i < ambiguousClusters.size(); i++) {
                printMsg("NC" + i + ": " + ambiguousClusterMultiplicity.get(i) + " x " + ambiguousClusters.get(i) + ":" + ambiguousClusters.get(i).getSupport());
            }

            //loop to get solutions
            srTrees = new ArrayList<Network>();
            int n = 0;
            int maxSize = ambiguousClusters.size();
            // Every round removes exactly one entry from ambiguousClusters, either by accepting it
            // or by discarding it. So this counter caps the work at 15 entries, however many
            // remain.
            int nSteps = 15;  // at most we can add, and discard this many clusters
            while (!ambiguousClusters.isEmpty() && nSteps-- > 0) {
                System.out.println("number of ambiguous clusters left to accomodate: " + ambiguousClusters.size() + " compatible amb so far " + compatibleNastyClusters.size());
                // find cluster with highest score...
                int maxSupport = 0;
                int maxClusterIndex = -1;
                int maxClusterSize = -1;
                for (int i = 0; i < ambiguousClusters.size(); i++) {
                    if (ambiguousClusters.get(i).getSupport() > maxSupport) {
                        maxSupport = ambiguousClusters.get(i).getSupport();
                        maxClusterSize = ambiguousClusters.get(i).getSize();
                        maxClusterIndex = i;
                    } else if (ambiguousClusters.get(i).getSupport() == maxSupport) {
                        if (ambiguousClusters.get(i).getSize() > maxClusterSize) {
                            //Resolve ties. If more then one, choose cluster that has the largest size
                            maxClusterSize = ambiguousClusters.get(i).getSize();
                            maxClusterIndex = i;
                        }
                    }
                }
                // compute all valid solutions...
                printMsg(ambiguousClusterMultiplicity.get(maxClusterIndex) + " x " + ambiguousClusters.get(maxClusterIndex) + ":" + ambiguousClusters.get(maxClusterIndex).getSupport());

                // Layout: clusters already accepted come first, followed by one slot per copy of
                // the chosen cluster. Example: 2 accepted clusters and multiplicity 3 give length
                // 5, and slots 2 to 4 hold the new cluster. getNewSrTrees relies on this layout.
                Cluster ambiguousCluster[] = new Cluster[compatibleNastyClusters.size() + ambiguousClusterMultiplicity.get(maxClusterIndex).intValue()];
                for (int i = 0; i < compatibleNastyClusters.size(); i++) {
                    ambiguousCluster[i] = compatibleNastyClusters.get(i);
                }
                for (int i = 0; i < ambiguousClusterMultiplicity.get(maxClusterIndex).intValue(); i++) {
                    ambiguousCluster[compatibleNastyClusters.size() + i] = ambiguousClusters.get(maxClusterIndex);
                }

                // Enumerates every way to place each array entry in one backbone vertex, so the
                // search can grow as (number of vertices) to the power of (entries). Already
                // accepted clusters are placed again from scratch each round.
                ArrayList solutions = assignToBucketAll(cluster, ambiguousCluster);
                if (DEBUG_MODE) {
                    printSolutions(solutions, cluster, ambiguousCluster);
                }
                // DEBUG: now have solutions available...
                System.out.println("number of solutions " + solutions.size());

                ArrayList<Network> newSrTrees = getNewSrTrees(solutions, backboneTree, cluster, compatibleNastyClusters, ambiguousClusters, maxClusterIndex);

                // A round succeeds if at least one assignment gave a valid tree. Only then are the
                // chosen cluster's copies added to compatibleNastyClusters, so later rounds must
                // fit them too.
                if (newSrTrees.size() > 0) {
                    srTrees = newSrTrees; // record the trees we just found
                    for (int i = 0; i < ambiguousClusterMultiplicity.get(maxClusterIndex).intValue(); i++) {
                        compatibleNastyClusters.add(ambiguousClusters.get(maxClusterIndex));
                    }
                    Cluster maxCluster = ambiguousClusters.remove(maxClusterIndex);
                    Integer maxClusterMultiplicity = ambiguousClusterMultiplicity.remove(maxClusterIndex);

                    //remove other clusters with this multiplicity
                    for (int i = 0; i < ambiguousClusters.size(); i++) {
                        if (ambiguousClusters.get(i).equals(maxCluster)) {
                            int newMultiplicity = ambiguousClusterMultiplicity.get(i).intValue() - maxClusterMultiplicity.intValue();
                            if (newMultiplicity <= 0) {
                                // remove this cluster since all of them have been used...
                                System.out.println("removing clusters with m");
                                ambiguousClusters.remove(i);
                                ambiguousClusterMultiplicity.remove(i);
                                // Steps back so the entry shifted into position i after the
                                // removal is still checked.
                                i--;
                            } else {
                                // set new multiplcity
                                ambiguousClusterMultiplicity.set(i, new Integer(newMultiplicity));
                            }
                        }
                    }

                } else {
                    // Let user know if there is a chance that the cluster could fit in if it
                    // were assigned to the correct bucket...
                    for (int i = 0; i < compatibleNastyClusters.size(); i++) {
                        if (compatibleNastyClusters.get(i).getSupport() == ambiguousClusters.get(maxClusterIndex).getSupport()) {
                            printMsg("May be able to fit this cluster if we remove a cluster with the same support:" + compatibleNastyClusters.get(i));
                        }
                    }

                    // The two remove calls inside this message are what discard the chosen entry.
                    // Without them the loop would select the same entry again. Both lists are
                    // parallel, so both use the same index.
                    System.out.println("Could not fit in cluster: " + ambiguousClusterMultiplicity.remove(maxClusterIndex) + " x " + ambiguousClusters.remove(maxClusterIndex));
                }

                printMsg("Number of ambiguous clusters left:" + ambiguousClusters.size());
                n++;
                // n never exceeds maxSize, because each round removes one entry. So the bar stays
                // between 10 and 80. Example: maxSize 7 with n 7 gives 80.
                ClusterOptionsWindow.setProgressValue(10 + 70 * n / maxSize);
            }

            // srTrees was reset before the loop, so an empty list means no round succeeded, and
            // the backbone alone is offered.
            if (srTrees.size() == 0) {
                System.out.println("NO SOLUTIONS... outputting backbone tree");
                srTrees.add(backboneTree.clone());

            } else {
                printMsg("Number of solutions:" + srTrees.size());

            }

            if (ClusterOptionsWindow.getCheckBoxValue(ClusterOptionsWindow.ADD_ALL_TRIVIAL_VERTICES)) {
                addAllTrivialClustersToSrTrees();
            }

            time3 = System.nanoTime();
            // The elapsed time in seconds is written to a file named after the input with a .sec
            // suffix.
            String timer = "" + (time3 - time2) / 1E9;
            System.out.println("\n\tTIME to perform consensus = " + timer);
            IOHandler.outputData(timer, CLI.getFileName() + ".sec");

            // Either keeps the semi-resolved trees as they are, or expands every vertex of high
            // out-degree into all resolutions. Both paths leave their result in rTrees.
            if (ClusterOptionsWindow.getCheckBoxValue(ClusterOptionsWindow.SEMI_RESOLVED_ONLY) || CLI.OUTPUT_SEMI_RESOLVED_TREES_ONLY) {
                keepSemiResolvedTrees();
            } else {
                resolveTrees();
            }
            ClusterOptionsWindow.setProgressValue(95);
            removeIdenticalResolvedTrees();

            // networks must be fresh before computeNetworkAndCountInteractionVertices appends to
            // it. Sorting needs the hybrid numbers computed there.
            networks = new ArrayList<Network>();
            computeNetworkAndCountInteractionVertices();
            sortResolvedTrees();

            Object rTreeNames[] = new Object[rTrees.size()];
            for (int i = 0; i < rTreeNames.length; i++) {
                // Names are 1-based and carry the hybrid number, in the sorted order.
                rTreeNames[i] = "Tree " + (i + 1) + ". Hybrid Number=" + hybridNumber[i];
                System.out.println(rTreeNames[i]);
            }
            if (CLI.useGUI) {
                ClusterOptionsWindow.updateConsensusTreeList(rTreeNames);
            }

        } else {
// Only output the backbone tree....
            time3 = System.nanoTime();
            // In backbone-only mode rTrees holds the single backbone. No deduplication or sorting
            // takes place, and hybridNumber gets one entry.
            rTrees = new ArrayList<Network>();
            rTrees.add(backboneTree);

            if (ClusterOptionsWindow.getCheckBoxValue(ClusterOptionsWindow.ADD_ALL_TRIVIAL_VERTICES)) {
                addAllTrivialClustersToRTrees();
            }
            networks = new ArrayList<Network>();
            computeNetworkAndCountInteractionVertices();
            if (CLI.useGUI) {
                String tNames[] = {"Backbone Tree"};

                ClusterOptionsWindow.updateConsensusTreeList(tNames);
            }
        }
        ClusterOptionsWindow.setProgressValue(100);
        long time4 = System.nanoTime();
        // time3 was set in whichever branch ran, so this measures the post-processing after the
        // consensus step.
        System.out.println("\n\tTIME to postprocess = " + (time4 - time3) / 1E9 + "s");

    }

    /**
     * Each assignment in newSolutions is applied to its own clone of the backbone. For every
     * backbone vertex, the clusters assigned to it and their union form a small tree, and that
     * tree's root children are attached under the vertex. Only clones passing isValidSRG are
     * returned. Assignment entry j below compatibleNastyClusters.size() refers to an accepted
     * cluster, and any later entry refers to a copy of the cluster at maxClusterIndex.
     */
    private static ArrayList<Network> getNewSrTrees(ArrayList newSolutions, Network backboneTree, Cluster cluster[], ArrayList<Cluster> compatibleNastyClusters, ArrayList<Cluster> ambiguousClusters, int maxClusterIndex) {
        ArrayList<Network> newSrTrees = new ArrayList<Network>();

        //Create a backbone tree for each feasible solution
        for (int s = 0; s < newSolutions.size(); s++) {
            // A clone per solution is needed because the pushouts add children to the tree's
            // vertices.
            Network backBoneTree = backboneTree.clone();

            int[] ambiguousClusterAssignmentFound = (int[]) newSolutions.get(s);
            ArrayList<Vertex> vertices = backBoneTree.getVertices();

            ArrayList<Cluster> vertexClusterLabel = new ArrayList<Cluster>();
            int[] originalVertexIndex = new int[cluster.length];
            for (int i = 0; i < vertices.size(); i++) {
                vertexClusterLabel.add(i, vertices.get(i).getClusterLabel());
            }

            // Maps each cluster[i] to a vertex index of the clone. A matched label is set to null
            // so that equal clusters map to distinct vertices, and j is pushed past the end to
            // stop at the first match. An unmatched cluster keeps index 0.
            for (int i = 0; i < cluster.length; i++) {
                for (int j = 0; j < vertexClusterLabel.size(); j++) {
                    if ((vertexClusterLabel.get(j) != null) && (vertexClusterLabel.get(j).equals(cluster[i]))) {
                        originalVertexIndex[i] = j;
                        vertexClusterLabel.set(j, null);
                        j = vertexClusterLabel.size() + 1;
                    }
                }
            }
            //perform the pushouts
            for (int i = 0; i < cluster.length; i++) {
                ArrayList<Cluster> bucketClusters = new ArrayList<Cluster>();

                for (int j = 0; j < ambiguousClusterAssignmentFound.length; j++) {
                    if (ambiguousClusterAssignmentFound[j] == i) {
                        if (j < compatibleNastyClusters.size()) {
                            bucketClusters.add(compatibleNastyClusters.get(j));
                        } else {
                            bucketClusters.add(ambiguousClusters.get(maxClusterIndex));
                        }
                    }
                }

                // One extra slot is reserved for the union cluster, which becomes the root of the
                // small tree built from this bucket.
                Cluster bucketClusterArray[] = new Cluster[bucketClusters.size() + 1];
                // The union starts from a cluster made from "FF" and takes in every cluster of the
                // bucket.
                Cluster unionCluster = new Cluster("FF");
                for (int j = 0; j < bucketClusters.size(); j++) {
                    bucketClusterArray[j] = bucketClusters.get(j);
                    unionCluster = unionCluster.getUnionWith(bucketClusterArray[j]);
                }
                bucketClusterArray[bucketClusterArray.length - 1] = unionCluster;

                // A length of 1 means the bucket received no clusters, so the vertex is left
                // unchanged.
                if (bucketClusterArray.length > 1) {
                    Network network = IOHandler.buildNetworkFromCSV(bucketClusterArray, true);
                    // push-out children of new network into old tree...

                    for (int n = 0; n < network.getRoot().getOutDegree(); n++) {
                        vertices.get(originalVertexIndex[i]).addChild(network.getRoot().getChildVertexAt(n));
                    }
                }
            } //end for clusters

            if (backBoneTree.isValidSRG()) {
                newSrTrees.add(backBoneTree);
            }

        } // end for solutions
        return newSrTrees;
    }

    /**
     * Debug dump. For each solution and bucket, it prints every entry of the solution and, after
     * each matching entry, the cluster placed in that bucket.
     */
    private static void printSolutions(ArrayList solutions, Cluster cluster[], Cluster ambiguousCluster[]) {

        for (int s = 0; s < solutions.size(); s++) {
            int solution[] = (int[]) solutions.get(s);
            printMsg("SOLUTION " + (s + 1));
            for (int i = 0; i < cluster.length; i++) {
                printMsg("Bucket:" + cluster[i] + " has clusters:-");
                for (int j = 0; j < solution.length; j++) {
                    printMsg(Integer.toString(solution[j]));

                    if (solution[j] == i) {
                        printMsg("\t\r" + ambiguousCluster[j]);
                    }
                }
            }
        }

    }

    // Reduces the set of clusters to a set of compatible clusters
    // using a greedy algorithm that assumes clusters are in order of support
    private static Cluster[] getGreedyCompatibleClusters(Object coreClusterArray[]) {
        // includeCluster marks accepted candidates. numberOfClusters is one more than the number
        // accepted, so each trial array has room for the accepted clusters plus candidate i.
        boolean includeCluster[] = new boolean[coreClusterArray.length];

        int numberOfClusters = 1;
        for (int i = 0; i < coreClusterArray.length; i++) {
            // Example: with candidates 0 and 2 accepted, candidate 3 is tried in an array of
            // length 3 holding 0, 2 and 3, in index order.
            Cluster cluster[] = new Cluster[numberOfClusters]; // allocate room for one more cluster..

            int c = 0;
            for (int j = 0; j < includeCluster.length; j++) {
                if (includeCluster[j] || j == i) {
                    cluster[c++] = (Cluster) coreClusterArray[j];
                }
            }
            Network network = IOHandler.buildNetworkFromCSV(cluster);
            // The candidate is kept only if the built network exists, is a tree, and is
            // consistent. A rejected candidate leaves the accepted set unchanged.
            if ((network != null) && network.isTree() && network.isConsistant()) {
                includeCluster[i] = true;
                numberOfClusters++;
            }
        }//end for(i)

        // The final size is numberOfClusters - 1, which equals the number of accepted clusters.
        Cluster cluster[] = new Cluster[numberOfClusters - 1];
        int c = 0;
        for (int i = 0; i < includeCluster.length; i++) {
            if (includeCluster[i]) {
                cluster[c++] = (Cluster) coreClusterArray[i];
                ClusterOptionsWindow.addMessage("Using core cluster:" + coreClusterArray[i] + ". Support:" + ((Cluster) coreClusterArray[i]).getSupport());
            } else {
                ClusterOptionsWindow.addMessage("NOT using core cluster:" + coreClusterArray[i] + ". Support:" + ((Cluster) coreClusterArray[i]).getSupport());
            }
        }

        return cluster;
    }

    /**
     * Writes two files named after the input. The .clu file holds the multiset, the core cluster
     * count, the core clusters, then the ambiguous clusters without their copy counts. The .stats
     * file holds summary numbers of the consensus multiset.
     */
    private static void outputRadFiles(Cluster consensusMultiSetCluster, Cluster multisetCluster, ArrayList<Cluster> coreClusters, ArrayList<Cluster> ambiguousClusters) {
        // write the cluster file and the multiset statistics
        String inputForSabine = "";
        String stats = "";

        String multisetWithMultiplicities = consensusMultiSetCluster.toMStringRAD();
        int maxMulti = 0;
        int delta = 0;
        // Each space-separated token is read as a count before the first "x". Delta sums count
        // minus one over all tokens. Example: tokens 2xa 1xb 3xc give 3 elements, max multiplicity
        // 3, and delta 1 + 2 = 3.
        String mulSet[] = multisetWithMultiplicities.split(" ");
        for (String e : mulSet) {
            String element[] = e.split("x");
            int multi = Integer.parseInt(element[0]);
            if (multi > 1) {
                delta += (multi - 1);
            }
            if (multi > maxMulti) {
                maxMulti = multi;
            }
        }
        stats += "Consensus multiset: " + multisetWithMultiplicities + "\n";
        stats += "Number of elements = " + mulSet.length + "\n";
        stats += "Max multiplicity = " + maxMulti + "\n";
        stats += "Delta =  " + delta + "\n";

        inputForSabine += multisetCluster.toString(false, " ") + "\n"; // add the multiset
        // Only the core clusters get a count line. The ambiguous clusters simply follow them up to
        // the end of the file.
        inputForSabine += coreClusters.size() + "\n";
        for (int i = 0; i < coreClusters.size(); i++) {
            Cluster c = coreClusters.get(i);
            String cs = c.toString(false, " ");
            inputForSabine += cs + "\n";
        }
        for (int i = 0; i < ambiguousClusters.size(); i++) {
            Cluster c = ambiguousClusters.get(i);
            String cs = c.toString(false, " ");
            inputForSabine += cs + "\n";
        }

        IOHandler.outputData(inputForSabine, CLI.getFileName() + ".clu");
        IOHandler.outputData(stats, CLI.getFileName() + ".stats");

    }

    /**
     * Prints the core clusters with their support before and after sorting. Returns an Object[]
     * because getGreedyCompatibleClusters takes one.
     */
    private static Object[] sortCoreClusters(ArrayList<Cluster> coreClusters) {
        Object coreClusterArray[] = coreClusters.toArray();
        System.out.println("NOT SORTED CORE:");

        for (Object c : coreClusterArray) {
            Cluster cl = (Cluster) c;

            System.out.println(cl.toMString() + " " + cl.getSupport());
        }

        Arrays.sort(coreClusterArray, new ClusterSupportComparatorRad());

        System.out.println("SORTED CORE:");
        for (Object c : coreClusterArray) {
            Cluster cl = (Cluster) c;
            System.out.println(cl.toMString() + " " + cl.getSupport());
        }
        return coreClusterArray;
    }

    private static void removeClustersLessThanThreshold(int threshold, ArrayList<Cluster> coreClusters, ArrayList<Cluster> ambiguousClusters, ArrayList<Integer> ambiguousClusterMultiplicity) {
        // A core cluster below threshold is removed. When USE_CLUSTERS_LESS_THAN_THRESHOLD is set,
        // it is instead appended to the ambiguous lists with multiplicity 1. The index steps back
        // after each removal.
        for (int i = 0; i < coreClusters.size(); i++) {
            if (coreClusters.get(i).getSupport() < threshold) {
                ClusterOptionsWindow.addMessage("Removing core cluster less then threshold:" + coreClusters.get(i) + ". Frequency=" + coreClusters.get(i).getSupport());

                if (USE_CLUSTERS_LESS_THAN_THRESHOLD == true) {
                    Cluster c = coreClusters.remove(i);
                    // add into ambitious pile...
                    ambiguousClusters.add(c);
                    ambiguousClusterMultiplicity.add(new Integer(1));
                } else {
                    coreClusters.remove(i);
                }

                i--; // shift index back...
            }
        }
        printMsg("Number of core clusers (after threshold):" + coreClusters.size());

        if (USE_CLUSTERS_LESS_THAN_THRESHOLD == false) {
            // Remove ambiguous clusters from the multiset (with multiplicity)
            // being set to the frequency (IF ONE >= 2 then support is going to be >2...)
            for (int i = 0; i < ambiguousClusters.size(); i++) {
// compute the total support
                int totalSupport = 0;
                for (int j = 0; j < ambiguousClusters.size(); j++) {
                    if (ambiguousClusters.get(j).equals(ambiguousClusters.get(i)) && ambiguousClusterMultiplicity.get(j).intValue() >= ambiguousClusterMultiplicity.get(i).intValue()) {
                        totalSupport += ambiguousClusters.get(j).getSupport();
                    }
                } //end for (j)

                if (totalSupport < threshold) {
                    ClusterOptionsWindow.addMessage("Removing ambiguous cluster less than threshold:" + ambiguousClusterMultiplicity.get(i) + " x " + ambiguousClusters.get(i) + ". Frequency=" + totalSupport);
                    ambiguousClusters.remove(i);
                    ambiguousClusterMultiplicity.remove(i);
                    i--;
                }
            }

        }
    }

    /**
     * Makes the cluster equal to the whole multiset a core cluster with support raised by one per
     * input tree plus one, e.g. by 5 for 4 trees. If it was not already core, it is added and
     * every ambiguous entry equal to it is dropped.
     */
    private static void ensureCoreClustersContainsRootCluster(ArrayList<Cluster> coreClusters, ArrayList<Cluster> ambiguousClusters, ArrayList<Integer> ambiguousClustersMultiplicity, Cluster multisetCluster) {
        // ENSURE that multisetCluster is on the tree...
        boolean containsRoot = false;

        // The loop does not stop at a match, so every equal entry in coreClusters is raised.
        for (int i = 0; i < coreClusters.size(); i++) {
            if (coreClusters.get(i).equals(multisetCluster)) {
                for (int j = 0; j <= clusters.length; j++) {
                    // add in all vertices (size+1 = total number), name is split amongst them
                    coreClusters.get(i).incrementSupport();
                }
                containsRoot = true;
            }
        }

        if (!containsRoot) {
            for (int i = 0; i <= clusters.length; i++) {
                // add in all vertices (size+1 = total number), name is split amongst them
                multisetCluster.incrementSupport();
            }
            coreClusters.add(multisetCluster);

            // remove from ambiguous...
            for (int i = 0; i < ambiguousClusters.size(); i++) {
                if (ambiguousClusters.get(i).equals(multisetCluster)) {
                    ambiguousClusters.remove(i);
                    ambiguousClustersMultiplicity.remove(i);
                    i--;
                }
            }
        }
    }

    /**
     * Per tree, clusters meeting x1 go to coreClusters. The first occurrence is stored as the
     * tree's own Cluster object, and later trees raise its support only if they hold the cluster
     * once. Other clusters are counted per tree and merged into the global lists keyed by cluster
     * and copy count. Example: two trees with 2 x C and one tree with 1 x C give entry 2 x C,
     * raised once, and entry 1 x C.
     */
    private static void splitClustersIntoCoreAndAmbiguous(Cluster x1, ArrayList<Cluster> coreClusters, ArrayList<Cluster> ambiguousClusters, ArrayList<Integer> ambiguousClusterMultiplicity) {

        for (int tree = 0; tree < clusters.length; tree++) {
            ArrayList<Cluster> ambiguousClustersInThisTree = new ArrayList<Cluster>();
            ArrayList<Integer> ambiguousClustersInThisTreeMultiplicity = new ArrayList<Integer>();

            for (int c = 0; c < clusters[tree].length; c++) {
                // if cluster intersects x1 it is a core cluster
                if (clusters[tree][c].intersects(x1)) {
                    // Check if we already have this cluster in the core:
                    int index = -1;
                    for (int i = 0; i < coreClusters.size(); i++) {
                        if (coreClusters.get(i).equals(clusters[tree][c])) {
// found cluster on list
                            index = i;
                        }
                    }
                    if (index == -1) {
                        coreClusters.add(clusters[tree][c]);
                    } else {
                        // check if this cluster is duplicated within the same tree:
                        boolean multipleInstances = false;
                        // A cluster that appears more than once in this tree adds no support here.
                        // Only trees holding a single copy count towards a core cluster's support.
                        for (int d = 0; d < clusters[tree].length; d++) {
                            if (c != d && clusters[tree][d].equals(clusters[tree][c])) {
                                multipleInstances = true;
                            }
                        }

                        // only increment support if its unique in this tree
                        if (!multipleInstances) {
                            coreClusters.get(index).incrementSupport();
                        }
                    }
                } else { // c is an ambiguous cluster in this tree

                    // Check if we already have this cluster in ambiguous:
                    int index = -1;
                    for (int i = 0; i < ambiguousClustersInThisTree.size(); i++) {
                        if (ambiguousClustersInThisTree.get(i).equals(clusters[tree][c])) {
                            index = i;
                        }
                    }
                    if (index == -1) {
                        // first time seeing this cluster in ambiguous
                        ambiguousClustersInThisTree.add(clusters[tree][c]);
                        ambiguousClustersInThisTreeMultiplicity.add(new Integer(1));
                    } else {
                        ambiguousClustersInThisTreeMultiplicity.set(index, new Integer(ambiguousClustersInThisTreeMultiplicity.get(index).intValue() + 1));
                    }
                }
            }// end for c
            ClusterOptionsWindow.addMessage("Core clusters in tree " + tree);
            for (int i = 0; i < ambiguousClustersInThisTree.size(); i++) {
                ClusterOptionsWindow.addMessage(ambiguousClustersInThisTreeMultiplicity.get(i) + " x " + ambiguousClustersInThisTree.get(i));

                boolean foundCluster = false;
                // Now add this cluster to ambiguousClusters
                for (int j = 0; j < ambiguousClusters.size(); j++) {
                    //Has this cluster with this multiplicity already, increease support
                    if (ambiguousClusters.get(j).equals(ambiguousClustersInThisTree.get(i)) && (ambiguousClusterMultiplicity.get(j).equals(ambiguousClustersInThisTreeMultiplicity.get(i)))) {
                        ambiguousClusters.get(j).incrementSupport();
                        foundCluster = true;
                    }
                }
                if (!foundCluster) {
                    ambiguousClusters.add(ambiguousClustersInThisTree.get(i));
                    ambiguousClusterMultiplicity.add(ambiguousClustersInThisTreeMultiplicity.get(i));
                }

            }
        }
    }

    /**
     * Messages go to standard output and to the options window, but only in DEBUG_MODE.
     */
    private static void printMsg(String msg) {
        if (DEBUG_MODE) {
            System.out.println(msg);

            ClusterOptionsWindow.addMessage(msg);
        }
    }

    /**
     * @return a list of all valid assignments; each is an array whose entry j is the
     * index of the bucket that cluster j is placed in.
     */
    public static ArrayList assignToBucketAll(Cluster bucket[], Cluster cluster[]) {
        // Each bucket is tried for cluster 0. The shared assignment array is rewritten during the
        // recursion, and only copies of complete valid assignments are kept. cluster must hold at
        // least one entry, since the recursive step writes assignment[0].
        ArrayList allSolutions = new ArrayList();

        for (int i = 0; i < bucket.length; i++) {
            assignToBucketAll(bucket, cluster, i, 0, new int[cluster.length], allSolutions);
        }

        return allSolutions;
    }

    /**
     * Places cluster clusterNumber in bucket bucketNumber and recursively tries all
     * buckets for the remaining clusters. Copies of every valid complete assignment
     * are stored in allSolutions.
     */
    public static void assignToBucketAll(Cluster bucket[], Cluster cluster[], int bucketNumber, int clusterNumber, int assignment[], ArrayList allSolutions) {
        // Checks only entries 0 to clusterNumber-1, using the frequency test, before placing the
        // current cluster. A bad prefix prunes the whole subtree, and the current placement is
        // checked one level deeper or in the final test.
        if (!assignmentIsValid(bucket, cluster, assignment, clusterNumber, false)) {
            return;
        }

        // put cluster in bucket bucketNumber
        assignment[clusterNumber] = bucketNumber;
        if (clusterNumber == cluster.length - 1) {
            // finished, last cluster number has been assigned a bucket
            if (assignmentIsValid(bucket, cluster, assignment, true)) {
                if (DEBUG_MODE) {
                    printMsg("nClusters=" + cluster.length + ". Assigment found: ");
                    for (int i = 0; i < assignment.length; i++) {
                        printMsg(assignment[i] + ",");
                    }
                    printMsg("");
                }
                // The copy is required because assignment keeps being overwritten by the sibling
                // branches still to run.
                int[] newAssignment = new int[assignment.length];
                System.arraycopy(assignment, 0, newAssignment, 0, assignment.length);

                // found assignment
                allSolutions.add(newAssignment);
            }
        } else {
            // try all possible bucketes at next level
            for (int i = 0; i < bucket.length; i++) {
                assignToBucketAll(bucket, cluster, i, clusterNumber + 1, assignment, allSolutions);
            }
        }
    }

    /**
     * @return the first valid assignment found, an array whose entry j is the index of
     * the bucket that cluster j is placed in, or null if there is none.
     */
    public static int[] assignToBucket(Cluster bucket[], Cluster cluster[]) {

        // The same depth-first search as assignToBucketAll, but it stops at the first complete
        // valid assignment. The array returned is the one created here, not a copy.
        for (int i = 0; i < bucket.length; i++) {
            int[] assignmentFound = assignToBucket(bucket, cluster, i, 0, new int[cluster.length]);
            if (assignmentFound != null) {
                return assignmentFound;
            }
        }

        return null;
    }

    /**
     * @return the first valid assignment that places cluster clusterNumber in bucket
     * bucketNumber, or null if there is none.
     */
    public static int[] assignToBucket(Cluster bucket[], Cluster cluster[], int bucketNumber, int clusterNumber, int assignment[]) {
        if (!assignmentIsValid(bucket, cluster, assignment, clusterNumber, false)) {
            return null;
        }

        // put cluster in bucket bucketNumber
        assignment[clusterNumber] = bucketNumber;
        if (clusterNumber == cluster.length - 1) {
            // finished, last cluster number has been assigned a bucket
            if (assignmentIsValid(bucket, cluster, assignment, true)) {
                if (DEBUG_MODE) {
                    printMsg("nClusters=" + cluster.length + ". Assigment found: ");
                    for (int i = 0; i < assignment.length; i++) {
                        printMsg(assignment[i] + ",");
                    }
                    printMsg("");
                }
                // found assignment
                return assignment;
            } else {
                return null;
            }
        } else {
            // try all possible bucketes at next level
            for (int i = 0; i < bucket.length; i++) {
                int[] newAssignment = assignToBucket(bucket, cluster, i, clusterNumber + 1, assignment);

                if (newAssignment != null) {
                    return newAssignment;
                }
            }
        }
        return null;
    }

    public static boolean assignmentIsValid(Cluster bucket[], Cluster cluster[], int assignment[], boolean checkAcyclic) {
        // Checks every entry of assignment.
        return assignmentIsValid(bucket, cluster, assignment, assignment.length, checkAcyclic);
    }

    /**
     * Each cluster assigned to bucket i must individually fit within the bucket's taxon counts.
     * Clusters in the same bucket are not summed. Example: bucket a:2, b:1 accepts a:1, b:1, and
     * rejects a:3 or any cluster with a taxon the bucket lacks.
     */
    public static boolean assignmentIsValid(Cluster bucket[], Cluster cluster[], int assignment[], int nElementsToCheck, boolean checkAcyclic) {
        // check assignment works using frequency table
        for (int i = 0; i < bucket.length; i++) {
            Hashtable<String, Integer> bft = bucket[i].toFrequencyTable();

            for (int j = 0; j < nElementsToCheck; j++) {
                if (assignment[j] == i) {
                    // get frequency table of this cluster...
                    Hashtable<String, Integer> cft = cluster[j].toFrequencyTable();

                    Object keys[] = cft.keySet().toArray();

                    for (Object key : keys) {
                        if (bft.get(key) == null) {
                            return false;
                        } else if (bft.get(key).intValue() < cft.get(key).intValue()) {
                            return false;
                        }
                    }
                }
            }
        }

        // For each bucket, builds a network whose first cluster is the bucket's elements plus an
        // extra "FF" element, followed by the clusters assigned to it. A network that is not a
        // consistent tree is accepted only if, after convertToSRG, it still contains a valid tree.
        if (checkAcyclic) {
            // now check each bucket is an tree...
            for (int i = 0; i < bucket.length; i++) {
                ArrayList<Cluster> bucketClusters = new ArrayList<Cluster>();
                String elements[] = new String[bucket[i].getElements().length + 1];
                for (int j = 0; j < elements.length - 1; j++) {
                    elements[j] = bucket[i].getElements()[j];
                }
                elements[elements.length - 1] = "FF";
                bucketClusters.add(new Cluster(elements));

                for (int j = 0; j < assignment.length; j++) {
                    if (assignment[j] == i) {
                        bucketClusters.add(cluster[j]);
                    }
                }
                Cluster bucketClusterArray[] = new Cluster[bucketClusters.size()];
                for (int j = 0; j < bucketClusters.size(); j++) {
                    bucketClusterArray[j] = bucketClusters.get(j);
                }

                if (bucketClusterArray.length > 0) {
                    Network network = IOHandler.buildNetworkFromCSV(bucketClusterArray);

                    if (!(network.isTree() && network.isConsistant())) {
                        network.convertToSRG();
                        boolean containsValidTree = (network.getValidTree() != null);
                        if (DEBUG_MODE) {
                            printMsg("Network is not a tree, does it contain a valid tree:" + containsValidTree);
                        }
                        if (!containsValidTree) {
                            return false;
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Returns false when some other index in assignment is placed in bucketNumber and holds a
     * cluster equal to cluster[clusterNumber].
     */
    public static boolean checkBucketDoesntContatinCluster(Cluster bucketCluster, int bucketNumber, Cluster cluster[], int assignment[], int clusterNumber) {
        // check that no other cluster in this bucket equals this cluster
        for (int i = 0; i < assignment.length; i++) {
            if (assignment[i] == bucketNumber && cluster[i].equals(cluster[clusterNumber]) && i != clusterNumber) {
                return false;
            }
        }

        return true;
    }

    public static Hashtable<String, Integer> determineConsensusMultiset(Network[] t) {
        /*
         * For each taxon, count in how many input trees it occurs a given number of times.
         * Its multiplicity in the consensus multiset is the largest number of copies that
         * at least t.length / 2 of the input trees reach.
         */

        Hashtable<String, Hashtable<Integer, Integer>> taxaFrequencies = new Hashtable<String, Hashtable<Integer, Integer>>();

        // count frequencies in the trees
        if (DEBUG_MODE) {
            printMsg("Input MultiSets:-");
        }
        for (int i = 0; i < t.length; i++) {
            Cluster treeMultiset = t[i].getRoot().getCluster();

            if (DEBUG_MODE) {
                printMsg((i + 1) + ":" + treeMultiset.toMString());
            }
            // for each tree, convert clusters to a frequency table
            Hashtable<String, Integer> taxaFrequency = treeMultiset.toFrequencyTable();

            // update numbers in overall frequency table
            Object keys[] = taxaFrequency.keySet().toArray();
            for (Object key : keys) {
                // count number of times taxa appeard in this tree
                Integer freqInThisTree = taxaFrequency.get(key);

                Hashtable<Integer, Integer> globalTaxaFrequencies = taxaFrequencies.get(key);

                if (globalTaxaFrequencies == null) {
                    globalTaxaFrequencies = new Hashtable<Integer, Integer>();
                }

                // update global frequency table
                Integer freqSoFar = globalTaxaFrequencies.get(freqInThisTree);

                if (freqSoFar == null) {
                    // first tree in which the taxa occurs with this frequency
                    globalTaxaFrequencies.put(freqInThisTree, new Integer(1));
                } else {
                    // increment importance of this taxa at this frequency
                    globalTaxaFrequencies.put(freqInThisTree, new Integer(freqSoFar.intValue() + 1));
                }
                // The table is put back each time so that a table created for a new taxon is
                // stored.
                taxaFrequencies.put((String) key, globalTaxaFrequencies);
            }
        }

        // add key=0 to the frequency table for all the taxa
        Object taxa[] = taxaFrequencies.keySet().toArray();

        // for each element a
        for (Object a : taxa) {
            // for each element, compute the number of times it appeared in T
            Hashtable<Integer, Integer> freqs = taxaFrequencies.get(a);
            int totalTrees = 0;
            Object possibleFreqs[] = freqs.keySet().toArray();
            for (Object frequency : possibleFreqs) {
                totalTrees += freqs.get(frequency).intValue();
            }
            // Key 0 records the trees lacking the taxon, so that every tree is counted somewhere
            // in the table.
            freqs.put(new Integer(0), new Integer(t.length - totalTrees));
        }

        if (DEBUG_MODE) {
            printMsg("\n\nNumber of trees each taxa has appeared in:-");
        }
        Hashtable<String, Integer> consensusMultiSet = new Hashtable<String, Integer>();

        // determine which taxa can be placed on the consensus multiSet
        for (Object taxon : taxa) {
            Hashtable<Integer, Integer> frequenciesForTaxa = taxaFrequencies.get(taxon);
            if (DEBUG_MODE) {
                printMsg(taxon + ":");
            }
            Object possibleCopies[] = frequenciesForTaxa.keySet().toArray();
            // Keys sorted ascending, so the last key is the largest copy count seen.
            Arrays.sort(possibleCopies);
            int maxCopies = ((Integer) possibleCopies[possibleCopies.length - 1]).intValue();

            if (DEBUG_MODE) {
                printMsg("maxCopies:" + maxCopies);
            }
            boolean found = false;

            // start at the maximum multiplicity, see if that multiplicity is supported by a giver majority...
            for (int j = maxCopies; j >= 0 && !found; j--) {
                int supportingTrees = 0;

                for (int i = 0; i < possibleCopies.length; i++) {
                    if (((Integer) possibleCopies[i]).intValue() >= j) {
                        supportingTrees += frequenciesForTaxa.get(possibleCopies[i]).intValue();
                    }
                }
                if (supportingTrees >= t.length / 2) { //If a taxa has support >=j then put it into consensus set with multiplicity j max possible
                    consensusMultiSet.put((String) taxon, j);
                    found = true;
                }
            }

            if (DEBUG_MODE) {
                for (Object copy : possibleCopies) {
                    printMsg("[ appears " + copy + " time(s) in " + frequenciesForTaxa.get(copy) + " trees ] ");
                }
            }
        }
        if (DEBUG_MODE) {
            printMsg("\n\nConsensus MultiSet:-");
        }
        Cluster consensusMultiSetCluster = new Cluster(consensusMultiSet);
        if (DEBUG_MODE) {
            printMsg(consensusMultiSetCluster.toMString());
        }

        // determine which trees are complete:
        inputTreeIsIncomplete = new boolean[t.length];
        for (int i = 0; i < t.length; i++) {
            Cluster reducedRootCluster = t[i].getRoot().getCluster().reduce(consensusMultiSetCluster);
            if (!reducedRootCluster.equals(consensusMultiSetCluster)) {
                inputTreeIsIncomplete[i] = true;
            }
        }

        return consensusMultiSet;
    }

    public static Cluster[][] getClustersFromTrees(Network t[]) {
        // One array per input tree, in the order of t.
        Cluster[][] clusters = new Cluster[t.length][];

        for (int i = 0; i < t.length; i++) {
            clusters[i] = t[i].getClusters();
        }

        return clusters;
    }

    /**
     * First pass: every cluster not contained in the multiset is reduced onto it, and the reduced
     * cluster replaces the original both on its vertex and in the array. Second pass: a cluster
     * that now equals its first parent's cluster is dropped from the array, while the vertex stays
     * in the tree.
     */
    public static Cluster[][] ensureClustersOnMultiset(Cluster clusters[][], Hashtable<String, Integer> consensusMultiSetHt) {
        Cluster consensusMultiSet = new Cluster(consensusMultiSetHt);

        if (DEBUG_MODE) {
            printMsg(consensusMultiSet + "\n\n");
        }
        //Now get clusters that are on the tree (not just in the input tree
        for (int tree = 0; tree < clusters.length; tree++) {

            for (int c = 0; c < clusters[tree].length; c++) {
                if ((!Cluster.isParentOf(consensusMultiSet, clusters[tree][c], true))) {
                    if (DEBUG_MODE) {
                        printMsg(clusters[tree][c].toMString() + " in tree " + (tree + 1) + " is not on multiset ");
                    }
                    // need to reduce it to a cluster on the multiSet
                    Cluster reducedCluster = clusters[tree][c].reduce(consensusMultiSet);
                    if (DEBUG_MODE) {
                        printMsg("reducedCluster:" + reducedCluster.toMString() + "\n");
                    }
                    // OVER RIDE the cluster on the vertex
                    clusters[tree][c].getVertex().setCluster(reducedCluster);

                    // update our copy
                    clusters[tree][c] = reducedCluster;
                }
            }
        }

        // now see if any elements are now the same
        for (int tree = 0; tree < clusters.length; tree++) {
            for (int c = 0; c < clusters[tree].length; c++) {
                // does this vertex have a parrent that is identical??
                Vertex v = clusters[tree][c].getVertex();
                if (v.getInDegree() > 0) {
                    Vertex parent = v.getParentAt(0);

                    if (parent != null && clusters[tree][c].equals(parent.getCluster())) {
                        if (DEBUG_MODE) {
                            printMsg("WARNING: Clusters are now equal in tree " + tree + ": " + clusters[tree][c] + " AND " + parent.getCluster() + ". Removing one copy");
                        }

                        // update our datastructure
                        Cluster newClusters[] = new Cluster[clusters[tree].length - 1];
                        for (int d = 0; d < clusters[tree].length; d++) {
                            if (d < c) {
                                newClusters[d] = clusters[tree][d];
                            } else if (d > c) {
                                // ignore c
                                newClusters[d - 1] = clusters[tree][d];
                            }
                        }
                        clusters[tree] = newClusters;
                        c--;
                    }
                }
            }
        }

        return clusters;
    }

    private static void addAllTrivialClustersToSrTrees() {
        int i = 0;

        // Prints a running index for each tree before adding its trivial clusters.
        for (Network sr : srTrees) {
            System.out.println(i++);
            sr.addAllTrivialClusters();
        }
    }

    private static void keepSemiResolvedTrees() {
        rTrees = srTrees; // output the semi-resolved trees without resolving them
    }

    private static void resolveTrees() {
        // The cap is 6000 trees unless LIMIT_OUTPUT_TREES is checked, in which case there is no
        // cap.
        int maxTrees = 6000;

        if (ClusterOptionsWindow.getCheckBoxValue(ClusterOptionsWindow.LIMIT_OUTPUT_TREES)) {
            maxTrees = Integer.MAX_VALUE;
        }

        int bestHybirdNumber = Integer.MAX_VALUE;
        int maxSize = srTrees.size();
        int lastValue = -1;
        rTrees = new ArrayList<Network>();

        // Works as a stack. Trees are taken from the front, and expansions are inserted at the
        // front, so resolution proceeds depth-first.
        while (!srTrees.isEmpty()) {
            Network t = srTrees.remove(0);
            // find unresolved vertices in tree
            Vertex v = t.getFirstVertexOfHighOutDegree();

            if (v == null) {
                // outputTree
                Network t2 = t.clone();
                // The conversion runs on a thread started by this call. The loop spins until it
                // ends so that the hybrid number is read from a finished network.
                Thread thread = t2.runMulTreeToPhylogeneticNetwork(null);

                // wait for it to complete
                while (thread.isAlive()) {
                }

                t2.convertToArray();

                int hybridNumber = t2.getHybridNumber();

                if (hybridNumber < bestHybirdNumber) {
                    bestHybirdNumber = hybridNumber;
                }
                // The unconverted tree t is stored. The converted clone t2 is used only to read
                // its hybrid number.
                rTrees.add(t);

                if (DEBUG_MODE) {
                    printMsg("Found (possibly non-unique) tree number " + rTrees.size() + " Hybrid number=" + hybridNumber);
                }

                // Stops once rTrees passes maxTrees, leaving any remaining srTrees unresolved.
                if (rTrees.size() > maxTrees) {
                    return;
                }
            } else {
                ArrayList allAssignments = new ArrayList();

                // For a vertex of out-degree d, this gathers ordered selections of 1 up to d/2
                // distinct child indices. Example: d = 4 gives 4 singles and 12 ordered pairs, so
                // 16 new trees.
                for (int i = 0; i < v.getOutDegree() / 2; i++) {
                    ArrayList assignments = getAllAssignmentsStart(i, v.getOutDegree());

                    allAssignments.addAll(assignments);
                }

                // place each of these assignments into the srTree (at the start)
                for (int j = 0; j < allAssignments.size(); j++) {
                    // v is registered with Vertex.setVoriginal before cloning, and
                    // Vertex.getVclone is read after it. This is how the code obtains the vertex
                    // of t2 to push out, so the three calls must stay in this order.
                    Vertex.setVoriginal(v);
                    Network t2 = t.clone();
                    Vertex v2 = Vertex.getVclone();

                    v2.pushOutChildren((int[]) allAssignments.get(j));

                    // update cluster codes...
                    t2.recomputeClusterCodes();
                    // maxSize grows with each tree queued, keeping the progress value between 80
                    // and 95. Example: 10 resolved trees with maxSize 40 give 80 + 150 / 40 = 83.
                    maxSize++;
                    srTrees.add(0, t2);
                }
            }

            int value = 80 + 15 * rTrees.size() / maxSize;

            if (value > lastValue) {
                ClusterOptionsWindow.setProgressValue(value);
                lastValue = value;
            }
        }
    }

    private static void removeIdenticalResolvedTrees() {
        // compute the isomorphism code of every tree
        for (Network t : rTrees) {
            // Isomorphism codes are computed at each root before any equality comparison between
            // trees.
            t.getRoot().computeIsomorphismCode();
        }

        PrintWriter pw = null;
        try {
            // Equal index pairs are logged to text.txt. If the file cannot be opened, pw stays
            // null and logging is skipped.
            pw = new PrintWriter(new FileWriter("text.txt"));

        } catch (Exception e) {
        }
        //using isomorphism code, compare trees for duplicates

        ArrayList identicalTrees = new ArrayList();

        for (int i = 0; i < rTrees.size(); i++) {
            // remove duplicate trees
            boolean ideniticalTreeFound = false;

            // Tree i is marked as soon as any later tree equals it. All marked trees are then
            // passed to removeAll, which matches by equals.
            for (int j = i + 1; j < rTrees.size() && !ideniticalTreeFound; j++) {
                if (rTrees.get(i).equals(rTrees.get(j))) {
                    ideniticalTreeFound = true;
                    if (pw != null) {
                        pw.println((i) + " = " + (j));
                    }
                }
            }

            if (ideniticalTreeFound) {
                identicalTrees.add(rTrees.get(i));
            }
        }

        rTrees.removeAll(identicalTrees);
        if (pw != null) {
            pw.flush();
            pw.close();
        }
    }

    private static void computeNetworkAndCountInteractionVertices() {
        // The array is sized to rTrees, so entry i matches tree i. Each tree is converted on a
        // clone, leaving rTrees unchanged.
        hybridNumber = new int[rTrees.size()];

        for (int i = 0; i < rTrees.size(); i++) {
            Network t2 = rTrees.get(i).clone();
            Thread t = t2.runMulTreeToPhylogeneticNetwork(null);

            // Spins until the conversion thread finishes, before the network is read.
            while (t.isAlive()) {
            }

            t2.convertToArray();

            hybridNumber[i] = t2.getHybridNumber();
            networks.add(t2);
        }
    }

    private static void addAllTrivialClustersToRTrees() {
        for (Network t : rTrees) {
            t.addAllTrivialClusters();
        }
    }

    /**
     * sorts by hybrid number
     */
    private static void sortResolvedTrees() {
        ArrayList<Network> sortedRTrees = new ArrayList<Network>();
        int hybridNumberCopy[] = hybridNumber; //Not a copy
        int hybridNumberNew[] = new int[hybridNumber.length];
        int minimum = Integer.MAX_VALUE;
        int indexOfMin;

        while (sortedRTrees.size() != rTrees.size()) {
            indexOfMin = 0;

            // Selection sort: each pass takes the smallest remaining value, with the lowest index
            // winning ties, then overwrites it with Integer.MAX_VALUE so it is skipped. Example:
            // [3,1,3] gives trees 1, 0, 2 and numbers [1,3,3].
            for (int i = 1; i < hybridNumber.length; i++) {
                if (hybridNumberCopy[i] < hybridNumberCopy[indexOfMin]) {
                    indexOfMin = i;
                }
            }

            sortedRTrees.add(rTrees.get(indexOfMin));
            hybridNumberNew[sortedRTrees.size() - 1] = hybridNumberCopy[indexOfMin];
            hybridNumberCopy[indexOfMin] = Integer.MAX_VALUE;
        }

        rTrees = sortedRTrees;
        // The old array was filled with Integer.MAX_VALUE by the passes above, so it is replaced
        // by the sorted values.
        hybridNumber = hybridNumberNew;
    }

    public static void showResolvedTree(int index) {
        // Works on a clone, so the stored tree in rTrees keeps its form. index must lie within
        // rTrees.
        Network myTree = rTrees.get(index).clone();

        myTree.convertToArray();
        myTree.requestRepositionNodes();

        // correct the height/width parameter of all children
        myTree.correct();

        if (CLI.useGUI) {
            Vertex.setPaintVertices(true);
        }

        Vertex.setLabelInternalVertices(true);

        if (CLI.useGUI) {
            Padre.currentPadre.setNetwork(myTree);
        } else {
            // Determine output
            switch (CLI.output) {
                case 3:
                    Padre.saveNetwork(myTree);
                    break;
                case 1:
                    Padre.saveNetworks(rTrees);
                    break;
                case 2:
                    // find lowest hybrid number
                    int i = 1;
                    while (i < hybridNumber.length && hybridNumber[i - 1] == hybridNumber[i]) {
                        i++;
                        System.out.println("Tree " + i + ", hybrid No = ");
                    }
                    Padre.saveNetworks(rTrees, i);
                    break;
            }
        }

        // Compute tree indices
        computeIndiciesOfSupportingTrees(myTree);
    }

    /**
     * For each cluster of the shown tree, n is its number of copies in that tree. An input tree
     * with at least n copies supports it, and one with 1 to n-1 copies may support it. Example: n
     * = 2 makes a tree with 1 copy a maybe, and a tree with 3 copies supporting.
     */
    private static void computeIndiciesOfSupportingTrees(Network currentTopology) {
        Cluster[] c = currentTopology.getClusters();

        for (int i = 0; i < c.length; i++) {
            ArrayList<Integer> indicesOfSupportingInputTrees = new ArrayList<Integer>();
            ArrayList<Integer> indicesOfMaybeSupportingInputTrees = new ArrayList<Integer>();

            Cluster currentCluster = c[i];
            int nOccurances = 0;
            // determine number of occurances of this cluster
            for (int j = 0; j < c.length; j++) {
                if (c[j].equals(currentCluster)) {
                    nOccurances++;
                }
            }
            // Compares against the reduced input clusters saved by performConsensus, so that must
            // have run first.
            for (int tree = 0; tree < clusters.length; tree++) {
                int nOccurancesInTree = 0;
                for (int j = 0; j < clusters[tree].length; j++) {
                    if (clusters[tree][j].equals(currentCluster)) {
                        nOccurancesInTree++;
                    }
                }
                if (nOccurancesInTree >= nOccurances) {
                    indicesOfSupportingInputTrees.add(tree);
                } else if (nOccurancesInTree > 0) {
                    indicesOfMaybeSupportingInputTrees.add(tree);
                }
            }

            // A cluster with no supporting or maybe-supporting tree gets its vertex flagged. In
            // GUI mode an error dialog is also shown.
            if (indicesOfSupportingInputTrees.size() == 0 && indicesOfMaybeSupportingInputTrees.size() == 0) {
                currentCluster.getVertex().setFlag(true);
                if (CLI.useGUI) {
                    JOptionPane.showMessageDialog(null, "Cluster " + currentCluster + " is NOT supported by any trees", "Warning: Cluster not supported by any trees", JOptionPane.ERROR_MESSAGE);
                }
            } else {
// Check if only supported by partial trees...

                boolean onlyInPartialTrees = true; // assume only in incomplete trees

                for (int t = 0; t < indicesOfSupportingInputTrees.size(); t++) {
                    if (!inputTreeIsIncomplete[indicesOfSupportingInputTrees.get(t).intValue()]) {
                        onlyInPartialTrees = false;
                    }
                }
                for (int t = 0; t < indicesOfMaybeSupportingInputTrees.size(); t++) {
                    if (!inputTreeIsIncomplete[indicesOfMaybeSupportingInputTrees.get(t).intValue()]) {
                        onlyInPartialTrees = false;
                    }
                }

                currentCluster.getVertex().setFlag(onlyInPartialTrees);

                if (onlyInPartialTrees) {
                    if (CLI.useGUI) {
                        JOptionPane.showMessageDialog(null, "Cluster " + currentCluster + " is only supported by partial trees", "Warning: Cluster only supported by partial trees", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }

            currentCluster.setIndicesOfSupportingTrees(indicesOfSupportingInputTrees, indicesOfMaybeSupportingInputTrees);
        }
    }

    /**
     * Returns every ordered tuple of nElements + 1 distinct indices taken from 0 to maxIndex-1.
     * Example: nElements 1 and maxIndex 3 give 6 pairs, such as [0,1], [1,0] and [2,1]. Each start
     * index seeds position 0.
     */
    public static ArrayList getAllAssignmentsStart(int nElements, int maxIndex) {
        ArrayList al = new ArrayList();

        for (int i = 0; i < maxIndex; i++) {
            getAllAssignments(nElements, maxIndex, i, 0, new int[nElements + 1], new boolean[maxIndex + 1], al);
        }

        return al;
    }

    /**
     * Recursively chooses distinct indices below maxIndex for positions 0..nElements of
     * assignment and stores a copy of every completed choice in allSolutions.
     */
    public static void getAllAssignments(int nElements, int maxIndex, int currentElement, int currentIndex, int assignment[], boolean assignmentChosen[], ArrayList allSolutions) {
        // check if we can use currentElement in the assigment...
        if (assignmentChosen[currentElement]) {
            // not a unique assignment
            return;
        }

        // put currentElement at position currentIndex
        assignment[currentIndex] = currentElement;
        assignmentChosen[currentElement] = true;

        if (currentIndex == nElements) {
            // finished, last position has been assigned an element

            int newAssignment[] = new int[assignment.length];
            // Copied because assignment is reused by the sibling branches of the search.
            System.arraycopy(assignment, 0, newAssignment, 0, assignment.length);

            // found assignment
            allSolutions.add(newAssignment);
        } else {
            // try all possible elements at next level
            for (int i = 0; i < maxIndex; i++) {
                getAllAssignments(nElements, maxIndex, i, currentIndex + 1, assignment, assignmentChosen, allSolutions);
            }
        }
        // Unmarking on return lets sibling branches reuse this index at the same position.
        assignmentChosen[currentElement] = false;
    }
}
