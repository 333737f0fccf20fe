// Stand-in for the repository server's Category property value: a category of a taxonomy (key name and key value).
package com.hp.systinet.repository.sdm.propertytypes;

public class Category {

    private final String taxonomyUri;

    private final String name;

    private final String val;

    public Category(String taxonomyUri, String name, String val) {
        this.taxonomyUri = taxonomyUri;
        this.name = name;
        this.val = val;
    }

    public String getName() {
        return name;
    }

    public String getVal() {
        return val;
    }
}
