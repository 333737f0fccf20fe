// Stand-in for the repository server's PropertyGroupDescriptor: a named set of properties that artifact types include.
package com.hp.systinet.repository.sdm.desc;

import java.util.List;

public class PropertyGroupDescriptor {

    private final String sdmName;

    private final List<PropertyDescriptor> properties;

    public PropertyGroupDescriptor(String sdmName, List<PropertyDescriptor> properties) {
        this.sdmName = sdmName;
        this.properties = properties;
    }

    public String getSdmName() {
        return sdmName;
    }

    public List<PropertyDescriptor> enumerateProperties() {
        return properties;
    }
}
