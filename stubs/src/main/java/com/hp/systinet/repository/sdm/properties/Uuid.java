// Stand-in for the repository server's Uuid: the identifier of an artifact.
package com.hp.systinet.repository.sdm.properties;

public class Uuid {

    private final String value;

    public Uuid(String value) {
        this.value = value;
    }

    public String toString() {
        return value;
    }
}
