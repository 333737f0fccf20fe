// Stand-in for the image library's Path: a "/"-separated path relative to the image root.
package com.hp.systinet.soa.image;

public class Path {

    /** The image root itself. */
    public static final Path ROOT = new Path("");

    private final String path;

    public Path(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return path;
    }
}
