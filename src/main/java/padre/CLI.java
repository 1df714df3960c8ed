package padre;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The start of the program: the consensus on the command line, or the windows.
 */
public class CLI {
    private static final String USAGE =
        "usage: java -jar padre.jar <tree file> <threshold> [-limit] [-backbone] [-below] [-semi] [-output 1|2|3]\n"
        + "       java -jar padre.jar -gui <tree file>";
    /**
     * The command-line names of the options, at the indices of ClusterOptionsWindow's check boxes.
     */
    private static final String[] OPTION_NAMES = {"-limit", "-backbone", "-below", "-semi"};

    public static boolean useGUI = false;
    /**
     * Which resolved trees are saved: 1 all, 2 those with the lowest hybrid number, 3 the first.
     */
    public static int output = 1;
    public static boolean OUTPUT_SEMI_RESOLVED_TREES_ONLY = false;

    private static boolean[] options = new boolean[OPTION_NAMES.length];
    private static String fileName;

    public static void main(String[] args) {
        if (args.length < 2) {
            exit(USAGE);
        }
        useGUI = args[0].equals("-gui");
        String path = useGUI ? args[1] : args[0];
        fileName = new File(path).getName();
        String[] tree = null;
        try {
            ArrayList<String> lines = IOHandler.readLines(new File(path));
            tree = lines.toArray(new String[lines.size()]);
        } catch (IOException e) {
            exit("Cannot read the tree file " + path + ": " + e.getMessage());
        }
        if (tree.length == 0) {
            exit("No trees in " + path);
        }
        if (useGUI) {
            ClusterOptionsWindow.setCurrentPadre(new Padre());
            new ClusterOptionsWindow(tree, fileName);
            return;
        }
        int threshold = Integer.parseInt(args[1]);
        options = new boolean[OPTION_NAMES.length];
        for (int i = 2; i < args.length; i++) {
            int option = Arrays.asList(OPTION_NAMES).indexOf(args[i]);
            if (args[i].equals("-output") && i + 1 < args.length) {
                output = Integer.parseInt(args[++i]);
            } else if (option < 0) {
                exit(USAGE);
            } else {
                options[option] = true;
            }
        }
        ConsensusMethod.USE_CLUSTERS_LESS_THAN_THRESHOLD = options[ClusterOptionsWindow.ADD_ALL_TRIVIAL_VERTICES];
        Network[] t = new Network[tree.length];
        for (int i = 0; i < tree.length; i++) {
            t[i] = IOHandler.buildTreeFromNewick(tree[i], fileName + "-" + i);
        }
        ConsensusMethod.performConsensus(t, threshold);
        ConsensusMethod.showResolvedTree(0);
    }

    private static void exit(String message) {
        System.err.println(message);
        System.exit(1);
    }

    /**
     * The command-line value of option i, at the indices of ClusterOptionsWindow's check boxes.
     */
    public static boolean getOption(int i) {
        return options[i];
    }

    /**
     * The name of the tree file, after which the outputs are named.
     */
    public static String getFileName() {
        return fileName;
    }
}
