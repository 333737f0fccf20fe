// Stand-in for the repository server's descriptor of a property type (text, category, dailyInterval, ...).
package com.hp.systinet.repository.sdm.desc;

public class PropertyTypeDescriptor {

    private final String name;

    public PropertyTypeDescriptor(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
