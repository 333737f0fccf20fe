// Stand-in for the image library's Layout: maps each image path segment to a file of the same name.
package com.hp.systinet.soa.image;

public class Layout {

    /**
     * Appends one segment to the parent path. An empty segment (from a leading or doubled "/")
     * leaves the parent as it is.
     */
    public Path makeChild(Path parent, String name) {
        if (name.length() == 0) {
            return parent;
        }
        if (parent.getPath().length() == 0) {
            return new Path(name);
        }
        return new Path(parent.getPath() + "/" + name);
    }
}
