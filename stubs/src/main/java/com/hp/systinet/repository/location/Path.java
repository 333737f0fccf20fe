// Stand-in for the repository server's location Path: a parsed repository path such as /services/orders.
package com.hp.systinet.repository.location;

public class Path {

    private final String text;

    private final boolean absolute;

    private final boolean trailingSeparator;

    Path(String text, boolean absolute, boolean trailingSeparator) {
        this.text = text;
        this.absolute = absolute;
        this.trailingSeparator = trailingSeparator;
    }

    /**
     * True when the path starts at the repository root, i.e. with the separator.
     */
    public boolean isAbsolute() {
        return absolute;
    }

    /**
     * True when the path ends with the separator after its last name. The root path "/" has none.
     */
    public boolean hasTrailingSeparator() {
        return trailingSeparator;
    }

    public String toString() {
        return text;
    }
}
