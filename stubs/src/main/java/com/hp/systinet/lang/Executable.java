// Stand-in for the platform's callback that computes a value on demand.
package com.hp.systinet.lang;

public interface Executable<T> {

    T execute();
}
