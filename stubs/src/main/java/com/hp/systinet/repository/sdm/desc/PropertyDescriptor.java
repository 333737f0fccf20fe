// Stand-in for the repository server's PropertyDescriptor: one property of a model, a relationship or a plain value.
package com.hp.systinet.repository.sdm.desc;

import java.util.ArrayList;
import java.util.List;

import com.hp.systinet.repository.sdm.ArtifactRegistry;
import com.hp.systinet.repository.sdm.PropertyRegistry;

public class PropertyDescriptor {

    private final String sdmName;

    private final PropertyTypeDescriptor type;

    private final Cardinality cardinality;

    private final boolean relationship;

    private final boolean incoming;

    private final String inverseName;

    private final String[] targetNames;

    private final PropertyRegistry properties;

    private final ArtifactRegistry artifacts;

    /**
     * The inverse and the targets are given by name and looked up in the registries when asked
     * for, so properties and artifact types can be defined in any order.
     *
     * @param relation "outgoing", "incoming", or null for a property that is no relationship
     */
    public PropertyDescriptor(String sdmName, String typeName, Cardinality cardinality, String relation,
            String inverseName, String[] targetNames, PropertyRegistry properties, ArtifactRegistry artifacts) {
        this.sdmName = sdmName;
        this.type = new PropertyTypeDescriptor(typeName);
        this.cardinality = cardinality;
        this.relationship = relation != null;
        this.incoming = "incoming".equals(relation);
        this.inverseName = inverseName;
        this.targetNames = targetNames;
        this.properties = properties;
        this.artifacts = artifacts;
    }

    public String getSdmName() {
        return sdmName;
    }

    public PropertyTypeDescriptor getPropertyTypeDescriptor() {
        return type;
    }

    public Cardinality getPropertyCardinality() {
        return cardinality;
    }

    public boolean isRelationship() {
        return relationship;
    }

    /**
     * An incoming relationship is stored at the other end, under its inverse.
     */
    public boolean isIncomingRelationship() {
        return incoming;
    }

    /**
     * @return the property at the other end of the relationship, or null
     */
    public PropertyDescriptor getInversePropertyDescriptor() {
        return inverseName == null ? null : properties.getPropertyDescriptor(inverseName);
    }

    /**
     * @return the artifact types at the other end of the relationship (ArtifactDescriptor elements)
     */
    public List getTargetArtifactDescriptors() {
        List<ArtifactDescriptor> ret = new ArrayList<ArtifactDescriptor>();
        for (String name : targetNames) {
            ret.add(artifacts.getArtifactDescriptor(name));
        }
        return ret;
    }

    public String toString() {
        return sdmName;
    }
}
