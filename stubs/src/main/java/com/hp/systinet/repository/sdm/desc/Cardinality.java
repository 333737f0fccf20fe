// Stand-in for the repository server's Cardinality of a property.
package com.hp.systinet.repository.sdm.desc;

public enum Cardinality {

    SINGLE_OPTIONAL, SINGLE_REQUIRED, MULTIPLE_OPTIONAL, MULTIPLE_REQUIRED;

    public boolean isMultiple() {
        return this == MULTIPLE_OPTIONAL || this == MULTIPLE_REQUIRED;
    }

    public boolean isRequired() {
        return this == SINGLE_REQUIRED || this == MULTIPLE_REQUIRED;
    }
}
