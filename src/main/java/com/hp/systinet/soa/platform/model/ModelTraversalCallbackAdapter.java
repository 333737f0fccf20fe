/*
 * Base for traversal callbacks that each ask for at most one kind of callback. The constructor
 * fixes a single InterestKind, and only the matching has...Interest method returns true.
 * ModelSupport.traverseModel therefore invokes only the matching on... method. Every on... method
 * here is empty, so a subclass overrides the one that fits its interest. With the no-argument
 * constructor, all four has...Interest methods return false and traverseModel calls nothing.
 */
package com.hp.systinet.soa.platform.model;

import com.hp.systinet.repository.sdm.desc.ArtifactDescriptor;
import com.hp.systinet.repository.sdm.desc.PropertyDescriptor;
import com.hp.systinet.repository.sdm.desc.PropertyGroupDescriptor;

import org.apache.commons.lang.Validate;

public abstract class ModelTraversalCallbackAdapter implements ModelTraversalCallback {

    /**
     * Each constant pairs with exactly one has...Interest method.
     */
    public static enum InterestKind { ARTIFACT, ARTIFACT_PROPERTY, PROPERTY_GROUP, PROPERTY_GROUP_PROPERTY };
    
    /**
     * null means no interest. The field is private with no setter, so it never changes after
     * construction.
     */
    private InterestKind interest = null;

    /**
     * No argument constructor - no interest is expressed
     */
    public ModelTraversalCallbackAdapter() {
    }
    
    /**
     * Constructor takes interest
     * @param interest interest kind not <code>null</code>
     */
    public ModelTraversalCallbackAdapter(InterestKind interest) {
        // A null interest is rejected here, with commons-lang's IllegalArgumentException, rather
        // than being taken as no interest.
        Validate.notNull(interest);
        this.interest = interest;
    }

    /* (non-Javadoc)
     * @see com.hp.systinet.soa.platform.model.ModelTraversalCallback#hasArtifactInterest()
     */
    public boolean hasArtifactInterest() {
        // Only one kind is stored, so at most one of the four has...Interest methods can be true.
        return this.interest != null && this.interest == InterestKind.ARTIFACT;
    }

    /* (non-Javadoc)
     * @see com.hp.systinet.soa.platform.model.ModelTraversalCallback#hasArtifactPropertyInterest()
     */
    public boolean hasArtifactPropertyInterest() {
        // Example: with ARTIFACT_PROPERTY, traverseModel enumerates artifacts and calls
        // onArtifactProperty once for each of their properties, but never calls onArtifact.
        return this.interest != null && this.interest == InterestKind.ARTIFACT_PROPERTY;
    }

    /* (non-Javadoc)
     * @see com.hp.systinet.soa.platform.model.ModelTraversalCallback#hasPropertyGroupInterest()
     */
    public boolean hasPropertyGroupInterest() {
        return this.interest != null && this.interest == InterestKind.PROPERTY_GROUP;
    }

    /* (non-Javadoc)
     * @see com.hp.systinet.soa.platform.model.ModelTraversalCallback#hasPropertyGroupPropertyInterest()
     */
    public boolean hasPropertyGroupPropertyInterest() {
        // With PROPERTY_GROUP_PROPERTY, traverseModel skips the artifact loop entirely and calls
        // only onPropertyGroupProperty.
        return this.interest != null && this.interest == InterestKind.PROPERTY_GROUP_PROPERTY;
    }

    /* (non-Javadoc)
     * @see com.hp.systinet.soa.platform.model.ModelTraversalCallback#onArtifact(com.hp.systinet.repository.sdm.desc.ArtifactDescriptor)
     */
    public void onArtifact(ArtifactDescriptor artDesc) {
    }
    
    /* (non-Javadoc)
     * @see com.hp.systinet.soa.platform.model.ModelTraversalCallback#onArtifactProperty(com.hp.systinet.repository.sdm.desc.ArtifactDescriptor, com.hp.systinet.repository.sdm.desc.PropertyDescriptor)
     */
    public void onArtifactProperty(ArtifactDescriptor artDesc, PropertyDescriptor propDesc) {
    }
    
    /* (non-Javadoc)
     * @see com.hp.systinet.soa.platform.model.ModelTraversalCallback#onPropertyGroup(com.hp.systinet.repository.sdm.desc.PropertyGroupDescriptor)
     */
    public void onPropertyGroup(PropertyGroupDescriptor propDesc) {
    }
    
    /* (non-Javadoc)
     * @see com.hp.systinet.soa.platform.model.ModelTraversalCallback#onPropertyGroupProperty(com.hp.systinet.repository.sdm.desc.PropertyGroupDescriptor, com.hp.systinet.repository.sdm.desc.PropertyDescriptor)
     */
    public void onPropertyGroupProperty(PropertyGroupDescriptor propGroupDesc, PropertyDescriptor propDesc) {
    }


}
