/*
 * Describes cluster set files for a file filter, passing the txt extension to its superclass.
 */
package padre;

class ClusterFilter extends MyFilter {
    public final static String[] EXTENSION = {"txt"};
    public ClusterFilter() {
        super(EXTENSION);
    }
    public String getDescription() {
        return "Cluster set";
    }
}
