package padre;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter that accepts directories and files with one of the given extensions,
 * ignoring case. Subclasses give the description.
 */
abstract class MyFilter extends FileFilter {
    private String[] extensions;

    public MyFilter(String[] extensions) {
        this.extensions = extensions;
    }

    public boolean accept(File f) {
        if (f.isDirectory()) {
            return true;
        }
        for (String e : extensions) {
            if (f.getName().toLowerCase().endsWith("." + e.toLowerCase())) {
                return true;
            }
        }
        return false;
    }
}
