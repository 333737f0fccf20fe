// Stand-in for the repository server's PathFactory: parses repository paths made of names separated by '/'.
package com.hp.systinet.repository.location;

public class PathFactory {

    public static final char SEPARATOR = '/';

    /**
     * Parses a path. An empty path, or one with an empty name between two separators, is not a
     * path and throws IllegalArgumentException.
     */
    public Path newPath(String path) {
        if (path == null || path.length() == 0) {
            throw new IllegalArgumentException("Empty path");
        }
        boolean absolute = path.charAt(0) == SEPARATOR;
        boolean trailing = path.length() > 1 && path.charAt(path.length() - 1) == SEPARATOR;
        String names = path.substring(absolute ? 1 : 0, trailing ? path.length() - 1 : path.length());
        if (path.length() > 1) {
            for (String name : names.split(String.valueOf(SEPARATOR), -1)) {
                if (name.length() == 0) {
                    throw new IllegalArgumentException("Empty name in path " + path);
                }
            }
        }
        return new Path(path, absolute, trailing);
    }
}
