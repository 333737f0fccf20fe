// Stand-in for the platform's collection helpers: builds a set from an array.
package com.hp.systinet.lang;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class CollectionUtil {

    private CollectionUtil() {
    }

    /** A modifiable set holding the array's elements in array order. */
    public static <T> Set<T> asSet(T[] items) {
        return new LinkedHashSet<T>(Arrays.asList(items));
    }
}
