/*
 * Drives the graphical consensus on a display. start writes win.nwk, launches CLI with -gui, and
 * keeps the ClusterOptionsWindow found among the open frames in a static field that both tests
 * share. Tests find buttons by their text and an occurrence index, click them, run a consensus by
 * waiting on the progress bar, and read the results from the JList and from Padre's current main
 * window. The checkbox test clicks each box twice, so the shared window's settings end as they
 * began.
 */
package padre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.lang.reflect.Field;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JProgressBar;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The window start, the consensus window and the main window, on a display (Xvfb).
 */
public class WindowTest {
    private static ClusterOptionsWindow window;

    @BeforeClass
    public static void start() throws Exception {
        CommandLineTest.writeFile("win.nwk", "((a,b),(c,d));", "(((a,b),(c,d)),e);", "(((a,b),(c,d)),e);");
        CLI.main(new String[] {"-gui", "win.nwk"});
        // When several such frames exist, the last one listed is kept.
        for (Frame frame : Frame.getFrames()) {
            if (frame instanceof ClusterOptionsWindow) {
                window = (ClusterOptionsWindow) frame;
            }
        }
    }

    /** The index-th component of the given type, and with the given text if it is a button. */
    static <T extends Component> T find(Container container, Class<T> type, String text, int[] index) {
        for (Component c : container.getComponents()) {
            // Thanks to short-circuiting, index[0] is decremented only for matches, and the shared
            // array carries the count through the depth-first recursion. A non-null text requires
            // the type to be a button, because the component is cast to AbstractButton.
            if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText())) && index[0]-- == 0) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T found = find((Container) c, type, text, index);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static AbstractButton button(String text, int index) {
        // The index separates buttons with the same text; "Display tree" 0 shows an input tree and
        // 1 shows the selected consensus tree.
        return find(window, AbstractButton.class, text, new int[] {index});
    }

    /** Performs the consensus and waits for the progress bar to reach 100. */
    static JList consensus() throws Exception {
        JProgressBar progress = find(window, JProgressBar.class, null, new int[1]);
        // Resetting to 0 stops the wait from passing at once on a bar left at 100 by an earlier
        // consensus.
        progress.setValue(0);
        button("Perform consensus", 0).doClick();
        // At most 300 polls of 100 ms, about 30 s, which stays under the 60 s test timeout.
        for (int i = 0; i < 300 && progress.getValue() < 100; i++) {
            Thread.sleep(100);
        }
        assertEquals(100, progress.getValue());
        return find(window, JList.class, null, new int[1]);
    }

    @Test(timeout = 60000)
    public void consensusWindowShowsTreesAndTheirSupportInTheMainWindow() throws Exception {
        button("Display tree", 0).doClick();
        assertEquals("win.nwk-1", Padre.currentPadre.getTitle());

        JList list = consensus();
        assertEquals(1, list.getModel().getSize());
        assertEquals("Tree 1. Hybrid Number=0", list.getModel().getElementAt(0));
        list.setSelectedIndex(0);
        button("Display tree", 1).doClick();

        Field f = Padre.class.getDeclaredField("network");
        f.setAccessible(true);
        Vertex root = ((Network) f.get(Padre.currentPadre)).getRoot();
        // Only input trees 2 and 3 contain e, so they are the supporters listed for the root
        // cluster {a,b,c,d,e}. The point 20 pixels to the right hits no vertex and yields null.
        String summary = Padre.currentPadre.describeVertexAt(root.x + 2, root.y - 2);
        assertTrue(summary.startsWith("Cluster {a,b,c,d,e}"));
        assertTrue(summary.contains("Supporting input trees:-\nTree 2\nTree 3\n\nPOSSIBLY"));
        assertEquals(null, Padre.currentPadre.describeVertexAt(root.x + 20, root.y));
    }

    @Test(timeout = 60000)
    public void checkBoxesTakeEffectOnTheNextConsensus() throws Exception {
        button("Consider clusters less than threshold", 0).doClick();
        // The checkbox sets the static flag on ConsensusMethod directly, so it takes effect on the
        // next consensus.
        assertTrue(ConsensusMethod.USE_CLUSTERS_LESS_THAN_THRESHOLD);
        button("Backbone tree only", 0).doClick();
        assertEquals("Backbone Tree", consensus().getModel().getElementAt(0));
        // Unchecking both boxes restores the defaults, whichever order JUnit runs the tests in.
        button("Consider clusters less than threshold", 0).doClick();
        button("Backbone tree only", 0).doClick();
        assertEquals("Tree 1. Hybrid Number=0", consensus().getModel().getElementAt(0));
    }
}
