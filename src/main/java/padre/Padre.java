package padre;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The main window: it draws the network it is given. Clicking a vertex shows its cluster and
 * the input trees that support it; the File menu opens a cluster set file.
 */
public class Padre extends JFrame {
    /**
     * The window that networks are shown in.
     */
    public static Padre currentPadre;

    private Network network;
    private JPanel canvas;

    public Padre() {
        super("Networks");
        canvas = new JPanel() {
                protected void paintComponent(Graphics g) {
                    super.paintComponent(g);
                    if (network != null) {
                        network.paint((Graphics2D) g);
                    }
                }
            };
        canvas.setBackground(Color.WHITE);
        canvas.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    String summary = describeVertexAt(e.getX(), e.getY());
                    if (summary != null) {
                        JOptionPane.showMessageDialog(Padre.this, summary);
                    }
                }
            });
        getContentPane().add(new JScrollPane(canvas));
        JMenuBar menuBar = new JMenuBar();
        JMenu fileMenu = new JMenu("File");
        JMenuItem openItem = new JMenuItem("Open cluster set...");
        openItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    openClusterSet();
                }
            });
        fileMenu.add(openItem);
        menuBar.add(fileMenu);
        setJMenuBar(menuBar);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setSize(700, 500);
        setVisible(true);
    }

    /**
     * Shows the network, with its name as the title.
     */
    public void setNetwork(Network network) {
        this.network = network;
        setTitle(network.getName());
        canvas.setPreferredSize(network.getDrawingSize());
        canvas.revalidate();
        canvas.repaint();
    }

    /**
     * The cluster of the vertex drawn at (x, y) and the input trees that support it, or null
     * where no vertex is drawn.
     */
    String describeVertexAt(int x, int y) {
        if (network != null) {
            for (Vertex v : network.getVertices()) {
                if (Math.abs(v.x - x) <= 4 && Math.abs(v.y - y) <= 4) {
                    StringBuilder sb = new StringBuilder("Cluster " + v.getCluster());
                    v.getCluster().printSummaryOfSupportingTrees(sb);
                    return sb.toString();
                }
            }
        }
        return null;
    }

    private void openClusterSet() {
        JFileChooser chooser = new JFileChooser(new File("."));
        chooser.setFileFilter(new ClusterFilter());
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            try {
                Network clusterSet = IOHandler.readClusterSet(file);
                Vertex.setPaintVertices(true);
                Vertex.setLabelInternalVertices(true);
                setNetwork(clusterSet);
            } catch (Exception e) {
                JOptionPane.showMessageDialog(this, file.getName() + " is not a cluster set file: " + e,
                    "Cannot open cluster set", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Saves a picture of the network as the tree file's name with .png.
     */
    public static void saveNetwork(Network network) {
        savePicture(network, CLI.getFileName() + ".png");
    }

    public static void saveNetworks(ArrayList<Network> networks) {
        saveNetworks(networks, networks.size());
    }

    /**
     * Saves pictures of the first n networks as the tree file's name with -k.png, k from 1.
     */
    public static void saveNetworks(ArrayList<Network> networks, int n) {
        for (int k = 1; k <= n; k++) {
            savePicture(networks.get(k - 1), CLI.getFileName() + "-" + k + ".png");
        }
    }

    private static void savePicture(Network network, String fileName) {
        Dimension size = network.getDrawingSize();
        BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        network.paint(g);
        try {
            ImageIO.write(image, "png", new File(fileName));
        } catch (IOException e) {
            System.err.println("Could not write " + fileName + ": " + e.getMessage());
        }
    }
}
