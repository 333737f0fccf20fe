// Stand-in for the image library's ImageEntryDirectory: a directory of an image on the file system.
package com.hp.systinet.soa.image;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ImageEntryDirectory {

    private final File dir;

    private final Layout layout;

    public ImageEntryDirectory(File dir, Layout layout) {
        this.dir = dir;
        this.layout = layout;
    }

    public Layout getLayout() {
        return layout;
    }

    /**
     * The subdirectory of the given name, or null when there is none.
     */
    public ImageEntryDirectory getEntryDirectory(String name) {
        File child = new File(dir, name);
        return child.isDirectory() ? new ImageEntryDirectory(child, layout) : null;
    }

    /**
     * The regular files of this directory (no subdirectories), sorted by name; empty when the
     * directory does not exist.
     */
    public Iterable<ImageEntryFile> files() {
        List<ImageEntryFile> ret = new ArrayList<ImageEntryFile>();
        File[] children = dir.listFiles();
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                if (child.isFile()) {
                    ret.add(new ImageEntryFile(child));
                }
            }
        }
        return ret;
    }
}
