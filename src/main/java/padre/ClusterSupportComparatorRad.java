/*
 * Orders clusters by descending support, so sorting puts the most supported clusters first; both
 * arguments must be Cluster objects.
 */
package padre;

import java.util.Comparator;

public class ClusterSupportComparatorRad implements Comparator {
    
    public int compare(Object cluster, Object anotherCluster) {
        Integer support = 
            new Integer(((Cluster)cluster).getSupport());
        Integer anotherSupport = 
            new Integer(((Cluster)anotherCluster).getSupport());
        return anotherSupport.compareTo(support);
    }
    
}
