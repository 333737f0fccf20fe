// Stand-in for the repository server's ArtifactDescriptor: one artifact type of a model.
package com.hp.systinet.repository.sdm.desc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.hp.systinet.repository.sdm.ArtifactRegistry;

/**
 * A type has the property groups and properties of its parent type first, then its own groups'
 * properties, then its own properties.
 */
public class ArtifactDescriptor {

    private final String sdmName;

    private final String parentName;

    private final boolean abstractType;

    private final String uri;

    private final String label;

    private final Map<String, String> annotations;

    private final List<PropertyGroupDescriptor> groups;

    private final List<PropertyDescriptor> properties;

    private final ArtifactRegistry artifacts;

    /**
     * @param parentName the type extended, looked up in the registry when asked for; null for none
     * @param uri the artifact type URI, its value in the artifact type taxonomy
     * @param label the name of that category
     */
    public ArtifactDescriptor(String sdmName, String parentName, boolean abstractType, String uri, String label,
            Map<String, String> annotations, List<PropertyGroupDescriptor> groups, List<PropertyDescriptor> properties,
            ArtifactRegistry artifacts) {
        this.sdmName = sdmName;
        this.parentName = parentName;
        this.abstractType = abstractType;
        this.uri = uri;
        this.label = label;
        this.annotations = annotations;
        this.groups = groups;
        this.properties = properties;
        this.artifacts = artifacts;
    }

    public String getSdmName() {
        return sdmName;
    }

    public boolean isAbstract() {
        return abstractType;
    }

    public String getUri() {
        return uri;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Only the type's own annotations; they are not inherited.
     */
    public Map<String, String> getAnnotations() {
        return annotations;
    }

    /**
     * @return the parent type, or null
     */
    public ArtifactDescriptor getExtendedArtifactDescriptor() {
        return parentName == null ? null : artifacts.getArtifactDescriptor(parentName);
    }

    /**
     * @return every type that extends this one, directly or through other types
     */
    public List<ArtifactDescriptor> getChildrenArtifacts() {
        List<ArtifactDescriptor> ret = new ArrayList<ArtifactDescriptor>();
        for (ArtifactDescriptor desc : artifacts.enumerateArtifactDescriptors()) {
            for (ArtifactDescriptor p = desc.getExtendedArtifactDescriptor(); p != null; p = p.getExtendedArtifactDescriptor()) {
                if (p == this) {
                    ret.add(desc);
                    break;
                }
            }
        }
        return ret;
    }

    public List<PropertyGroupDescriptor> enumeratePropertyGroups() {
        ArtifactDescriptor parent = getExtendedArtifactDescriptor();
        List<PropertyGroupDescriptor> ret = parent == null ? new ArrayList<PropertyGroupDescriptor>() : parent.enumeratePropertyGroups();
        ret.addAll(groups);
        return ret;
    }

    public boolean includesPropertyGroup(String groupName) {
        for (PropertyGroupDescriptor group : enumeratePropertyGroups()) {
            if (group.getSdmName().equals(groupName)) {
                return true;
            }
        }
        return false;
    }

    public List<PropertyDescriptor> enumerateProperties() {
        ArtifactDescriptor parent = getExtendedArtifactDescriptor();
        List<PropertyDescriptor> ret = parent == null ? new ArrayList<PropertyDescriptor>() : parent.enumerateProperties();
        for (PropertyGroupDescriptor group : groups) {
            ret.addAll(group.enumerateProperties());
        }
        ret.addAll(properties);
        return ret;
    }

    /**
     * @return the property of that name the type has, or null
     */
    public PropertyDescriptor getPropertyDescriptor(String propertyName) {
        for (PropertyDescriptor desc : enumerateProperties()) {
            if (desc.getSdmName().equals(propertyName)) {
                return desc;
            }
        }
        return null;
    }

    public List<PropertyDescriptor> enumerateRelations() {
        List<PropertyDescriptor> ret = new ArrayList<PropertyDescriptor>();
        for (PropertyDescriptor desc : enumerateProperties()) {
            if (desc.isRelationship()) {
                ret.add(desc);
            }
        }
        return ret;
    }

    /**
     * @param incoming true for the incoming relationships, false for the outgoing ones
     */
    public List<PropertyDescriptor> enumerateRelations(boolean incoming) {
        List<PropertyDescriptor> ret = new ArrayList<PropertyDescriptor>();
        for (PropertyDescriptor desc : enumerateRelations()) {
            if (desc.isIncomingRelationship() == incoming) {
                ret.add(desc);
            }
        }
        return ret;
    }
}
