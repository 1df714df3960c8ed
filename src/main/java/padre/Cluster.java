package padre;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A class used to create cluster objects. An object maintains a
 * set of elements and has a support value indicating the number of
 * input trees which support this cluster.
 *
 * <p>
 * The class can be used for both sets of mutually exlusive elements
 * as well as multisets. 
 */
public class Cluster implements Comparable<Cluster> {
    /**
     * Starts at one, not zero; each incrementSupport call adds one, and clones and derived
     * clusters start again at one.
     */
    private int support = 1;
    private String[] element;
    private Vertex vertex;
    private ArrayList<Integer>
        indicesOfSupportingTrees, indicesOfMaybeSupportingInputTrees;
    /**
     * Constructor used when a multiset is given as an input. 
     */
    public Cluster(Hashtable<String, Integer> multiSet) {
	// Expands each key by its count, e.g. {x=3, y=1} gives x,x,x,y. A count of zero or less adds
	// nothing.
	ArrayList<String> elements = new ArrayList<String>();
	Enumeration<String> e = multiSet.keys();
	while (e.hasMoreElements()) {
	    String element = e.nextElement();
	    int frequency = multiSet.get(element).intValue();
	    for (int i=0;i<frequency;i++) {
		elements.add(element);
	    }
	}
	element = new String[elements.size()];
	for (int i=0;i<elements.size();i++) {
	    element[i] = elements.get(i);
	}
	// Sorting makes the order independent of Hashtable enumeration, which equals and subtract rely
	// on.
	Arrays.sort(element);
    }
    public Cluster() {
	element = new String[0];
    }
    /** 
     * Constructor takes an input string in CSV format. 
     *
     * <p>
     * Each element is separated by a comma. 
     */
    public Cluster(String csvFileLine) {
	// String.split drops trailing empty fields, so "a,b," gives {a,b}, while "a,,b" keeps an empty
	// element.
	this(csvFileLine.split(","));
    }
    
    /**
     * Constructor used when an array of elements is given as an input. 
     */
    public Cluster(String[] element) {
	// Sorts the caller's array in place and keeps that same array, so later changes to it change
	// this cluster.
	Arrays.sort(element);
	this.element = element;
    }
    
    /**
     * Constructor used to read in a cluster given in a line from a
     * file. 
     *
     * <p>
     * The third tab separated field holds the elements, separated by
     * a single space and followed by one closing character that is
     * dropped. Extra information such as support value is read but
     * discarded.
     */ 
    public Cluster(String clusterFileLine, boolean b) {
	// Needs at least three tab fields, else an ArrayIndexOutOfBoundsException. The last character
	// of the last element is dropped, e.g. "a b c)" gives {a,b,c}.
	String[] data = clusterFileLine.split("\t");
	element = data[2].split(" ");
	String lastElemenet = element[element.length-1];
	element[element.length-1] = 
	    lastElemenet.substring(0,lastElemenet.length()-1);
	Arrays.sort(element);
    }

    /**
     * Copies only the elements, and the new cluster shares the same array. Support, vertex and
     * tree indices are not carried over.
     */
    public Cluster clone() {
	return new Cluster(element);
    }
    
    /**
     * Method used to order cluster larger than this cluster 
     * in front of the list.
     */
    public int compareTo(Cluster rhs) {
	// Orders larger clusters first by size only. Clusters of equal size compare as equal whatever
	// their elements.
	return rhs.getSize() - element.length;
    }
    /**
     * Returns true if at least one element in the cluster is shared
     * with the cluster passed as a parameter. 
     */
    public boolean intersects(Cluster otherCluster) {
	// Uses contains, which ignores case, whereas equals and isParentOf do not.
	String[] otherElement = otherCluster.getElements();
	for (String myElement : otherElement) {
	    if (this.contains(myElement)) {
		return true;
	    }
	}
	return false;
    }
    
    /**
     * Returns true if this cluster contains element <b>e</b>.
     */
    public boolean contains(String e) {
	for (String myElement : element) {
	    if (myElement.equalsIgnoreCase(e)) {
		return true;
	    }
	}
	return false;
    }

    /**
     * Returns true if this cluster contains the same
     * set of elements as the cluster pased as a parameter. 
     */
    public boolean equals(Cluster otherCluster) {
	String[] otherElement = otherCluster.getElements();
	if (element.length != otherElement.length) {
	    return false;
	}
	for(int i = 0; i < element.length; i++) {
	    if (element[i].equals(otherElement[i]) == false) {
		return false;
	    }
	}
	return true;
    }

    /**
     * Returns the internal array, not a copy; writing to it changes this cluster and may break its
     * sorted order.
     */
    public String[] getElements() {
	return element;
    }
    /**
     * Returns all elements in the cluster that have multiplicity one. 
     */
    public Cluster getElementsWithMultiplicityOne() {
	Hashtable<String, Integer> frequencyTable = toFrequencyTable();
	Enumeration<String> e = frequencyTable.keys();
	ArrayList<String> results = new ArrayList<String>();

	while (e.hasMoreElements()) {
	    String key = e.nextElement();
	    if (frequencyTable.get(key).intValue() == 1) {
		results.add(key);
	    }
	}
	String[] element = new String[results.size()];
	for (int i=0;i<element.length;i++) {
	    element[i] = results.get(i);
	}
	return new Cluster(element);
    }
    /**
     * Returns the total number of elements in the cluster. 
     * For multisets, this value accounts for the multiplicity
     * of elements. 
     */
    public int getSize() {
	return element.length;
    }

    public int getSupport() {
	return support;
    }
    
    /**
     * Returns a union of this cluster with another cluster. 
     */
    public Cluster getUnionWith(Cluster otherCluster) {
	// Plain concatenation, so shared elements appear twice: {a,b} with {b,c} gives {a,b,b,c}.
	String[] unionElements = 
	    new String[element.length + otherCluster.getSize()];
	for (int i=0;i<element.length;i++) {
	    unionElements[i] = element[i];
	}
	String[] otherClusterElements = otherCluster.getElements();
	for (int i=0;i<otherClusterElements.length;i++) {
	    unionElements[i+element.length] = otherClusterElements[i];
	}
	return new Cluster(unionElements);
    }
    /**
     * Increment the support for this cluster by one. 
     */
    public void incrementSupport() {
	support ++;
    }

    /**
     * A way to check whether one cluster is the parent of
     * the other.
     * <p>
     * Two conditions that have to be satisfied for set clusters
     * for one cluster to be the parent of another cluster: 
     * <ul>
     * <li>The parent cluster must contain all of the elements of the child
     * cluster. 
     * <li>The parent cluster cannot equal the child cluster. 
     * </ul>
     *
     * <p>
     * For multisets, the additional condition is that the multiplicity
     * of an element in the parent cluster must be >= the multiplicity
     * of the corresponding element in the child cluster. 
     *
     * <p>
     * If both clsuters are equal, this function returns false. 
     */
    public static boolean isParentOf(Cluster cluster1, Cluster cluster2) {
	return isParentOf(cluster1, cluster2, false);
    }

    /**
     * A way to check whether one cluster is the parent of
     * the other.
     * <p>
     * Two conditions that have to be satisfied for set clusters
     * for one cluster to be the parent of another cluster: 
     * <ul>
     * <li>The parent cluster must contain all of the elements of the child
     * cluster. 
     * <li>The parent cluster cannot equal the child cluster, unless
     * <code>allowEqual</code> is <code>true</code>. 
     * </ul>
     *
     * <p>
     * For multisets, the additional condition is that the multiplicity
     * of an element in the parent cluster must be >= the multiplicity
     * of the corresponding element in the child cluster. 
     *
     * <p>
     * If both clsuters are equal, this function returns
     * <code>allowEqual</code>. 
     */
    public static boolean isParentOf(
        Cluster cluster1, Cluster cluster2, boolean allowEqual) {
        
	// Equal sorted multisets always give equal strings, so this test catches equal clusters.
	if (allowEqual == false && 
                cluster1.toString().equals(cluster2.toString())) {
	    return false;
	}
	Hashtable<String, Integer> cluster1Hashtable = 
	    cluster1.toFrequencyTable();
        Hashtable<String, Integer> cluster2Hashtable = 
            cluster2.toFrequencyTable();
        
        // Fails if any element shared by both clusters occurs more often in cluster2. Example:
        // {a,a,b} is a parent of {a,b} but not of {a,a,a}.
        Enumeration<String> e = cluster1Hashtable.keys();
	while (e.hasMoreElements()) {
	    String key = e.nextElement();
	    Integer otherFrequency = cluster2Hashtable.get(key);
            if (otherFrequency != null && 
                otherFrequency.intValue() > cluster1Hashtable.get(key).intValue()) {
                return false;
            }
	}
        // Every element of cluster2 must occur in cluster1 at least once.
        e = cluster2Hashtable.keys();
        while (e.hasMoreElements()) {
            String key = e.nextElement();
            if (cluster1Hashtable.get(key) == null) {
                return false;
            }
        }
	return true;
    }

    /**
     * Check if another cluster is a child of this cluster
     * @see #isParentOf
     */
    public boolean isParentOf(Cluster cluster) {
	return isParentOf(this, cluster);
    }    

    /**
     * @see #isParentOf
     */
    public boolean isChildOf(Cluster cluster) {
	return isParentOf(cluster, this);
    }    

    /**
     * Stored tree indices are zero-based and printed one-based. A null list prints only its
     * heading.
     */
    public void printSummaryOfSupportingTrees(StringBuilder sb) {
	sb.append("\n\nSupporting input trees:-\n");
	if (indicesOfSupportingTrees != null) {
	    for (int i=0;i<indicesOfSupportingTrees.size();i++) {
		sb.append("Tree " + (1+indicesOfSupportingTrees.get(i).intValue()));
		sb.append('\n');
	    }
	}
	sb.append("\nPOSSIBLY Supporting input trees:-\n");
	if (indicesOfMaybeSupportingInputTrees != null) {
	    for (int i=0;i<indicesOfMaybeSupportingInputTrees.size();i++) {
		sb.append("Tree " + (1+indicesOfMaybeSupportingInputTrees.get(i).intValue()));
		sb.append('\n');
	    }
	}
    }

    /**
     * Removes surplus occurance of elements from a cluster
     * based on contents from a consensus multiset. 
     * For example a multiset cluster {xxxy} will be reduced
     * to {xxy} based on the consensus multiset passed as 
     * input.  
     */
    public Cluster reduce(Cluster consensusMultiSet) {
	// Caps each count at the consensus count; elements absent from the consensus keep their count.
	// Example: {x,x,x,y} with consensus {x,x} gives {x,x,y}.
	Hashtable<String, Integer> frequencyTable = toFrequencyTable();
	Hashtable<String, Integer> consensusMultiSetFrequency = 
	    consensusMultiSet.toFrequencyTable();
	Enumeration<String> e = frequencyTable.keys();
	while (e.hasMoreElements()) {
	    String key = e.nextElement();
	    if (consensusMultiSetFrequency.get(key) != null) { 
		if (frequencyTable.get(key).intValue() > 
		    consensusMultiSetFrequency.get(key).intValue()) {
		    frequencyTable.put(key, consensusMultiSetFrequency.get(key));
		}
	    }
	}		
	Cluster newCluster = new Cluster(frequencyTable);
	// The vertex is carried over, but support resets to one.
	newCluster.setVertex(vertex);
	return newCluster;
    }

    /**
     * Stored without copying. The lists must hold Integer values, because
     * printSummaryOfSupportingTrees calls intValue on each entry.
     */
    public void setIndicesOfSupportingTrees(ArrayList indicesOfSupportingTrees, ArrayList indicesOfMaybeSupportingInputTrees) {
	this.indicesOfSupportingTrees = indicesOfSupportingTrees;
	this.indicesOfMaybeSupportingInputTrees = indicesOfMaybeSupportingInputTrees;
    }

    public Vertex getVertex() {
	return vertex;
    }
    
    public void setVertex(Vertex vertex) {
	this.vertex = vertex;
    }

    public Cluster subtract(Cluster otherCluster) {
        return subtract(this, otherCluster);
    }

    /**
     * Method used to subtract two clusters. 
     *
     * <p>
     * Only to be used if cluster1 is a strict parent
     * of cluster2. 
     *
     * @param cluster1 the cluster that is subtracted. 
     * @param cluster2 the cluster that is to be subtracted. 
     * @returns the cluster obtained by subtracting cluster2 from
     * cluster1. <code>null</code> is returned if cluster1 is not
     * a strict parent of cluster2, that is cluster1 does not 
     * contain cluster2, or cluster1 and cluster2 are equal. 
     */
    public static Cluster subtract(Cluster cluster1, Cluster cluster2) {
	// Equality is not allowed here, so subtracting a cluster from an equal one also returns null.
	if (cluster2.isChildOf(cluster1) == false) {
	    System.err.println("Other clsuter is not a child");
	    System.err.println(cluster1.toString() + " not a child of " 
                               + cluster2.toString());
	    return null;
	}
	ArrayList<String> resultClusterElements = 
	    new ArrayList<String>(); 
	String[] cluster1Elements = cluster1.getElements();
	String[] cluster2Elements = cluster2.getElements();
	int currentIndex=0;
	// Merge walk over two sorted arrays. Each cluster2 element consumes the first matching
	// cluster1 element at or after currentIndex, and unmatched cluster1 elements before it are
	// kept. Example: {a,a,b,c} minus {a,c} gives {a,b}.
	for (int i=0;i<cluster2Elements.length;i++) {
	    while(currentIndex < cluster1Elements.length && 
                  (cluster1Elements[currentIndex].
                   equals(cluster2Elements[i]) == false)) {
		resultClusterElements.add(cluster1Elements[currentIndex]);
		currentIndex ++;
	    }
	    // Skips past the matched element so it is left out of the result.
	    currentIndex ++;
	}
	// keep the elements after the last matched one
	while (currentIndex < cluster1Elements.length) {
	    resultClusterElements.add(cluster1Elements[currentIndex]);
	    currentIndex ++;
	}
	String[] element = new String[resultClusterElements.size()];
	for (int i=0;i<element.length;i++) {
	    element[i] = resultClusterElements.get(i);
	}	
	return new Cluster(element);
    }

    /**
     * Returns the elements separated by commas and enclosed in
     * curly brackets. 
     */
    public String toString() {
        return toString(true);
    }

    /**
     * Returns the elements separated by commas, with or without
     * curly brackets enclosing the string. 
     *
     * @param useParenthesis if <code>true</code>, parenthesis is used. 
     */
    public String toString(boolean useParenthesis) {
	StringBuilder sb = new StringBuilder();
	if (useParenthesis) {
	    sb.append('{');
	}
        for (int i=0;i<element.length;i++) {
            sb.append(element[i]);
            if (i != element.length - 1) {
                sb.append(',');
            }
        }
        if (useParenthesis) {
            sb.append('}');
        }
        return sb.toString();
    }

    /**
     * Returns the elements separated by the given delimiter, with or
     * without curly brackets enclosing the string. 
     *
     * @param useParenthesis if <code>true</code>, parenthesis is used. 
     * @param delimiter the delimiter to use when seperating the elements. 
     */
    public String toString(boolean useParenthesis, String delimiter) {
	StringBuilder sb = new StringBuilder();
	if (useParenthesis) {
	    sb.append('{');
	}
        for (int i=0;i<element.length;i++) {
            sb.append(element[i]);
            if (i != element.length - 1) {
                sb.append(delimiter);
            }
        }
        if (useParenthesis) {
            sb.append('}');
        }
        return sb.toString();
    }

    /**
     * Returns a frequency table of the elements in the cluster. 
     */
    public Hashtable<String, Integer> toFrequencyTable() {
	// Keys are case-sensitive, so "A" and "a" are counted apart.
	Hashtable<String, Integer> frequencyTable = 
	    new Hashtable<String, Integer> ();
	for (String e : element) {
	    Integer freq = frequencyTable.get(e);
	    if (freq == null) {
		frequencyTable.put(e, new Integer(1));
	    }
	    else {
		frequencyTable.put(e, new Integer(freq.intValue()+1));
	    }
	}
	return frequencyTable;
    }

    /**
     * Method used to display multisets correctly. 
     */
    public String toMString() {
	// Keys follow Hashtable iteration order, not sorted order. Example: {a,a,b} may render as
	// {2xa,1xb} or {1xb,2xa}.
	StringBuilder sb = new StringBuilder("{");
	Hashtable<String, Integer> frequencyTable = toFrequencyTable();
	Object[] keys = frequencyTable.keySet().toArray();
	for (int i=0;i<keys.length;i++) {
	    sb.append(frequencyTable.get(keys[i])+"x"+keys[i]);
	    if (i != keys.length-1) {
		sb.append(',');
	    }
	}
	sb.append('}');
	return sb.toString();
    }

    /**
     * Same count-x-element form as toMString, separated by spaces and without brackets.
     */
    public String toMStringRAD() {
	StringBuilder sb = new StringBuilder();
	Hashtable<String, Integer> frequencyTable = toFrequencyTable();
	Object[] keys = frequencyTable.keySet().toArray();
	for (int i=0;i<keys.length;i++) {
	    sb.append(frequencyTable.get(keys[i])+"x"+keys[i]);
	    if (i != keys.length-1) {
		sb.append(' ');
	    }

	}
	return sb.toString();
    }

    
    
}
