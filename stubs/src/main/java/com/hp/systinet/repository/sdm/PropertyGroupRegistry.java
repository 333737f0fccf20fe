// Stand-in for the repository server's PropertyGroupRegistry: the property groups of a model.
package com.hp.systinet.repository.sdm;

import java.util.List;

import com.hp.systinet.repository.sdm.desc.PropertyGroupDescriptor;

public interface PropertyGroupRegistry {

    List<PropertyGroupDescriptor> enumeratePropertyGroupDescriptors();

    /**
     * @return the property group, or null if the model has none of that name
     */
    PropertyGroupDescriptor getPropertyGroupDescriptor(String sdmName);
}
