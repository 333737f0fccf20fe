// Stand-in for the platform's mutable holder of one value (an out parameter).
package com.hp.systinet.lang;

public class Reference<T> {

    private T value;

    public Reference() {
    }

    public static <T> Reference<T> makeReference(T value) {
        Reference<T> ref = new Reference<T>();
        ref.setValue(value);
        return ref;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
