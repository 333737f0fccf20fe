package com.hp.systinet.soa.platform.model;

import com.hp.systinet.repository.sdm.desc.ArtifactDescriptor;
import com.hp.systinet.repository.sdm.desc.PropertyDescriptor;
import com.hp.systinet.repository.sdm.desc.PropertyGroupDescriptor;

/**
 * Callback for ModelSupport.traverseModel. The interest methods are queried before a registry is
 * enumerated and again for every visited descriptor, and each on method is called only while its
 * matching interest is true. Property callbacks also receive the owning artifact or property
 * group.
 */
public interface ModelTraversalCallback{

    /***
     * Is artifact interest expressed? traverseModel() enumerates artifacts only 
     * if the caller expressed interest.
     * @return true if artifact interest is expressed (onArtifact implementation is not empty)
     */
    boolean hasArtifactInterest();
    void onArtifact(ArtifactDescriptor artifactDescriptor);

    /***
     * Is artifact property interest expressed? traverseModel() enumerates properties only 
     * if the caller expressed interest.
     * @return true if artifact property interest is expressed (onArtifactProperty implementation is not empty)
     */
    boolean hasArtifactPropertyInterest();
    void onArtifactProperty(ArtifactDescriptor artifactDescriptor, PropertyDescriptor propertyDescriptor);

    /***
     * Is property group interest expressed? traverseModel() enumerates property groups only 
     * if the caller expressed interest.
     * @return true if property group interest is expressed (onPropertyGroup implementation is not empty)
     */
    boolean hasPropertyGroupInterest();
    void onPropertyGroup(PropertyGroupDescriptor propertyGroupDescriptor);

    /***
     * Is property group property interest expressed? traverseModel() enumerates property groups properties only 
     * if the caller expressed interest.
     * @return true if property group property interest is expressed (onPropertyGroupProperty implementation is not empty)
     */
    boolean hasPropertyGroupPropertyInterest();
    void onPropertyGroupProperty(PropertyGroupDescriptor propertyGroupDescriptor, PropertyDescriptor propertyDescriptor);

}
