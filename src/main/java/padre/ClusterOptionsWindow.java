/*
 * Builds a Swing window for running a consensus over an array of Newick tree strings: one spinner
 * picks an original tree to display, another sets how many trees must hold a cluster, with a
 * read-only percentage beside it, and below sit a progress bar, option checkboxes, a log area and
 * a list of resolved consensus trees. The constructor stores the progress bar, log, checkboxes,
 * list and window in static fields, which the static methods called from elsewhere then use. When
 * CLI.useGUI is false, progress goes to standard output, messages are dropped and options come
 * from CLI.getOption. A consensus run parses every tree first, then hands the networks to
 * ConsensusMethod.performConsensus on a new thread.
 */
package padre;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ClusterOptionsWindow extends JFrame implements ActionListener, ChangeListener {
    private String[]tree;
    private String fileName;

    /**
     * Last tree count chosen in the threshold spinner, updated by stateChanged.
     */
    private int treeThreshold;

    /**
     * Static, so it holds the bar of the most recently constructed window.
     */
    private static JProgressBar progress;

    private JButton  orgTreeBtn;
    private JButton newConsensusBtn;
    private JButton consensusTreeBtn;
    private JSpinner 
        numberSpinner, orgTreeSpinner, percentageSpinner; 
    private static JList consensusTreeList; 
    private static JTextArea logTextBox;

    private static
	final String[] optionNames = {
	"Limit number of output trees", 
	"Backbone tree only", 
	"Consider clusters less than threshold", 
	"Compute semi-resolved trees only"
    };

    /**
     * Indexes into optionNames and options, also passed to CLI.getOption; each value must match
     * the position of its label, so ADD_ALL_TRIVIAL_VERTICES is the box labelled "Consider
     * clusters less than threshold".
     */
    public static final int 
	LIMIT_OUTPUT_TREES = 0, 
	BACKBONE_ONLY = 1, 
	ADD_ALL_TRIVIAL_VERTICES = 2, 
	SEMI_RESOLVED_ONLY = 3;

    private static JCheckBox[] options;

    /**
     * Set at the end of the constructor; setProgressValue repaints it.
     */
    private static ClusterOptionsWindow thisWindow; 
                           
    /**
     * Opens the window with three null tree entries, giving both count spinners the range 1 to 3.
     */
    public static void main(String[] args) {
        new ClusterOptionsWindow(new String[3], "fileName");
    }

    public ClusterOptionsWindow(String[]tree, String fileName) {
        super ("Consensus method using "+tree.length+" trees");
        this.tree = tree;
        this.fileName = fileName;
        getContentPane().setLayout(new GridBagLayout());        
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 0.0;
        c.gridx = 0;
        c.gridy = 0;
        c.ipadx = 5;
        c.ipady = 5;
        JPanel originalTrees = new JPanel();
        originalTrees.setBorder(BorderFactory.createTitledBorder("Original trees"));
        originalTrees.add(new JLabel("Display original tree number "));
        // Tree numbers are 1-based here and actionPerformed subtracts one. An empty tree array
        // makes the maximum 0, below the value 1, so SpinnerNumberModel throws
        // IllegalArgumentException.
        SpinnerNumberModel model = new SpinnerNumberModel(1, 1, tree.length, 1);
        orgTreeSpinner = new JSpinner( model );
        originalTrees.add(orgTreeSpinner);
        orgTreeBtn = new JButton("Display tree");
        orgTreeBtn.addActionListener(this);
        originalTrees.add(orgTreeBtn);
        c.gridwidth = 5;
        getContentPane().add(originalTrees,  c);
        c.gridy = 1;
        c.gridx = 0;
        c.gridwidth = 1;
        getContentPane().add(new JLabel("Retain clusters in at least "),  c);
        model = new SpinnerNumberModel(1, 1, tree.length, 1);
        numberSpinner = new JSpinner( model );
        numberSpinner.addChangeListener(this);
        c.gridx = 1;  
        getContentPane().add(numberSpinner,  c);
        c.gridx = 2;
        getContentPane().add(new JLabel(" trees ("),  c);        
        // Matches the tree count's initial value of one: 5 trees give 20%. The step is 100/5 = 20,
        // and it becomes 0 once there are more than 100 trees.
        int initialValue = 
            (int)(100.0* (1.0/tree.length));
        model = new SpinnerNumberModel(
            initialValue , 0, 100, (int)(100.0/tree.length));
        percentageSpinner = new JSpinner( model  );
        // Disabled because it only mirrors the count spinner through stateChanged.
        percentageSpinner.setEnabled(false);
        c.gridx = 3;
        getContentPane().add(percentageSpinner,  c);
        c.gridx = 4;
        getContentPane().add(new JLabel("%)"),  c);
        c.gridwidth = 5;
        c.gridx = 0;
        c.gridy = 2;
        progress = new JProgressBar(0,100);
        getContentPane().add(progress,  c);
        c.gridy = 4;
        newConsensusBtn = new JButton("Perform consensus");
        newConsensusBtn.addActionListener(this);
        getContentPane().add(newConsensusBtn,  c);
        
        c.gridy = 5;
        JPanel optionsPane = new JPanel();
        optionsPane.setLayout(new GridBagLayout());
        GridBagConstraints oc = new GridBagConstraints();
        oc.fill = GridBagConstraints.BOTH;
        oc.weightx = 0.0;
        oc.ipadx = 5;
        oc.ipady = 5;
        options = new JCheckBox[optionNames.length];
        for (int i=0;i<options.length; i++) {
            // Lays the options out two per row: with four options, index 3 lands in column 1, row
            // 1.
            oc.gridx = i%2;
            oc.gridy = i/2;
            options[i] = new JCheckBox(optionNames[i]);
            // Only the ADD_ALL_TRIVIAL_VERTICES box is acted on at once; the others are read later
            // through getCheckBoxValue.
            options[i].addActionListener(this);
            optionsPane.add(options[i], oc);
        }
        getContentPane().add(optionsPane,  c);
        c.gridy = 6;
        
        logTextBox = new JTextArea();
        logTextBox.setRows(10);
        logTextBox.setEditable(false);
        JScrollPane jsp = new JScrollPane(logTextBox);
        jsp.setMinimumSize(new Dimension(200, 250));
        getContentPane().add(jsp,  c);
        c.gridy = 7;
        
        JPanel resolvedTrees = new JPanel();
        resolvedTrees.setBorder(BorderFactory.createTitledBorder("Unique resolved consensus trees"));
        resolvedTrees.setLayout(new BoxLayout(resolvedTrees, BoxLayout.LINE_AXIS));             
        consensusTreeList = new JList();
        jsp = new JScrollPane(consensusTreeList);
        jsp.setSize(new Dimension(100, 100));
        resolvedTrees.add(jsp);
        consensusTreeBtn = new JButton("Display tree");
        consensusTreeBtn.addActionListener(this);
        resolvedTrees.add(consensusTreeBtn);
        getContentPane().add(resolvedTrees, c);
        
        setSize(490, 580);
        setVisible(true);
        thisWindow = this;
    }
    

    /**
     * Uses the static bar with no GUI check, so a window must already have been constructed.
     */
    public static void setProgressMax(int max) {
        progress.setMaximum(max);
    }
    
    public static void setProgressValue(int value) {
        if (CLI.useGUI) {
            progress.setValue(value);
            thisWindow.repaint();
        }
        else {
            System.out.println("Processed " + value + "%");
        }
    }

    /**
     * Rebuilds the whole log text on each call, placing a newline only between messages. Calls are
     * ignored in CLI mode or before a window exists.
     */
    public static void addMessage(String msg) {
        if (CLI.useGUI == false) {
            return;
        }
        if (logTextBox == null || logTextBox.getText() == null) {
            return;
        }
        if (logTextBox.getText().length() == 0) {
            logTextBox.setText(msg);
        }
        else {
            logTextBox.setText(logTextBox.getText()+"\n"+msg);
        }
    }

    /**
     * The argument is one of the option constants; in CLI mode the same index goes to
     * CLI.getOption.
     */
    public static boolean getCheckBoxValue(int checkBoxNumber) {
        if (CLI.useGUI) {
            return options[checkBoxNumber].isSelected();
        }
        else {
            return CLI.getOption(checkBoxNumber);
        }
    }
    
    
    public void actionPerformed(ActionEvent e) {
        if(e.getSource() == consensusTreeBtn){
            // JList returns -1 when nothing is selected, and that value is passed on as it is.
            ConsensusMethod.showResolvedTree(consensusTreeList.getSelectedIndex());
        }
        else if (e.getSource() == orgTreeBtn) {
            // Converts the 1-based spinner value to an array index; the network name carries the
            // 1-based number, so the second tree of "trees" becomes "trees-2".
            Integer value = (Integer)orgTreeSpinner.getValue();
            Network network = IOHandler.buildTreeFromNewick(tree[value.intValue()-1], fileName+"-"+value);
            Padre.currentPadre.setNetwork(network);            
        }
        else if (e.getSource() == newConsensusBtn) {
            // Passes the tree count from the spinner, not the percentage.
            startConsensus(tree, fileName, ((Integer)numberSpinner.getValue()).intValue());            
        }
        else if (e.getSource() == options[ClusterOptionsWindow.ADD_ALL_TRIVIAL_VERTICES]) {
            // Copies the box state into ConsensusMethod's static flag as soon as it is clicked.
            ConsensusMethod.USE_CLUSTERS_LESS_THAN_THRESHOLD = options[ClusterOptionsWindow.ADD_ALL_TRIVIAL_VERTICES].isSelected();
        }
    }
    
    
    /**
     * Static, so a command-line run can start it without a window. Every tree is parsed on the
     * calling thread before the worker starts, and each network is named with its 0-based index,
     * the first being fileName-0.
     */
    public static void startConsensus(
        String[]tree, String fileName, int threshold) {
        
        Network[] tln = new Network[tree.length];
        // The anonymous thread class can only read a final or effectively final local, so the
        // threshold is copied.
        final int finalThreshold = threshold;            
        for (int i=0;i<tree.length;i++) {
            tln[i] = IOHandler.buildTreeFromNewick(tree[i], fileName+"-"+i);
        }
        // The consensus runs on its own thread so the caller, the Swing event thread when the
        // button is pressed, returns at once.
        Thread myThread = new Thread() {
                public void run() {
                    ConsensusMethod.performConsensus(tln, finalThreshold);
                }
            };
        myThread.start();        
    } 

    
    /**
     * The order of the names here fixes the index that the display button passes to
     * showResolvedTree.
     */
    public static void updateConsensusTreeList(Object[] treeNames) {
        consensusTreeList.setListData(treeNames);
    }
    
    public void stateChanged(ChangeEvent e) {
        if (e.getSource() == numberSpinner) {
            Integer value = (Integer)numberSpinner.getValue();
            treeThreshold = value.intValue();
            // Truncates toward zero: 2 of 3 trees gives 66.
            int percentage = (int)(100.0*treeThreshold/tree.length);
            percentageSpinner.setValue(new Integer(percentage));
        }
    }

    /**
     * Sets the shared Padre instance that receives networks when an original tree is displayed.
     */
    public static void setCurrentPadre(Padre p) {
        Padre.currentPadre = p;
    }

}
