// Stand-in for the repository server's PropertyRegistry: the properties of a model.
package com.hp.systinet.repository.sdm;

import com.hp.systinet.repository.sdm.desc.PropertyDescriptor;

public interface PropertyRegistry {

    /**
     * @return the property, or null if the model has none of that name
     */
    PropertyDescriptor getPropertyDescriptor(String sdmName);
}
