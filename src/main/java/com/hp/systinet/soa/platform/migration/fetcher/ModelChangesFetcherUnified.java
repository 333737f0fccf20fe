/*
 * Fetcher that serves as its own ProcessorCallback, so processElements can be called with this as
 * the callback. A property or property-group action is applied once for each old-model artifact
 * type that declares a property or group with that SDM name. Artifact and relationship actions go
 * straight to their processors. Top-level data and meta transform elements are ignored.
 */
package com.hp.systinet.soa.platform.migration.fetcher;

import com.hp.systinet.platform.migration.model.xmlbeans.TArtifactActionBean;
import com.hp.systinet.platform.migration.model.xmlbeans.TDataTransformBean;
import com.hp.systinet.platform.migration.model.xmlbeans.TMetaTransformBean;
import com.hp.systinet.platform.migration.model.xmlbeans.TPropertyDefinitionActionBean;
import com.hp.systinet.platform.migration.model.xmlbeans.TPropertyGroupDefinitionActionBean;
import com.hp.systinet.platform.migration.model.xmlbeans.TRelationshipActionBean;
import com.hp.systinet.repository.sdm.desc.ArtifactDescriptor;
import com.hp.systinet.repository.sdm.desc.PropertyDescriptor;
import com.hp.systinet.repository.sdm.desc.PropertyGroupDescriptor;
import com.hp.systinet.soa.platform.migration.queue.MigrateTaskQueue;

import java.util.ArrayList;
import java.util.List;

import org.springframework.core.io.Resource;

public class ModelChangesFetcherUnified extends ModelChangesFetcherSupport implements ProcessorCallback {

    /**
     * Scans each artifact descriptor of the old model, and the break adds each artifact at most
     * once. If types A and C declare property "p" and B does not, the result is [A, C] in
     * enumeration order. No match gives an empty list, and the caller then queues nothing.
     */
    private List<String> listArtifactsWithProperty(String propertyName) {
        List<String> ret = new ArrayList<String>();
        for (ArtifactDescriptor adesc : oldModelSupport.enumerateArtifactDescriptors()) {
            for (PropertyDescriptor pdesc : adesc.enumerateProperties()) {
                if (pdesc.getSdmName().equals(propertyName)) {
                    ret.add(adesc.getSdmName());
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Same scan as listArtifactsWithProperty, but it matches property groups by SDM name.
     */
    private List<String> listArtifactsWithPropertyGroup(String propertyGroupName) {
        List<String> ret = new ArrayList<String>();
        for (ArtifactDescriptor adesc : oldModelSupport.enumerateArtifactDescriptors()) {
            for (PropertyGroupDescriptor pgdesc : adesc.enumeratePropertyGroups()) {
                if (pgdesc.getSdmName().equals(propertyGroupName)) {
                    ret.add(adesc.getSdmName());
                    break;
                }
            }
        }
        return ret;
    }

    public void onProperty(TPropertyDefinitionActionBean property, MigrateTaskQueue taskQueue) {
        List<String> arts = listArtifactsWithProperty(property.getSdmName());
        for (String artifactSdmName : arts)
            propertyProcessor.processPropertyDefinition(property, artifactSdmName, null, taskQueue, null, null);
    }

    public void onPropertyGroup(TPropertyGroupDefinitionActionBean propertyGroup, MigrateTaskQueue taskQueue) {
        List<String> arts = listArtifactsWithPropertyGroup(propertyGroup.getSdmName());
        for (String artifactSdmName : arts)
            propertyGroupProcessor.processGroupDefinition(propertyGroup, taskQueue, artifactSdmName, null, null);
    }

    public void onArtifact(TArtifactActionBean artifact, MigrateTaskQueue taskQueue, Resource modelChangesResource) {
        // Passing this as the support lets the artifact processor reach the processors configured
        // on this fetcher; the null parent task makes its obsoletion descriptions root-level.
        artifactProcessor.processArtifact(artifact, taskQueue, null, this, modelChangesResource);
    }

    public void onRelationship(TRelationshipActionBean relationship, MigrateTaskQueue taskQueue) {
        // No artifact scope is known at this level, so every context argument is passed as null.
        relationshipProcessor.processRelationship(relationship, taskQueue, null, null, null, null);
    }

    /**
     * Top-level transforms queue nothing here; transforms nested inside an artifact action are
     * still handled by ArtifactProcessor.
     */
    public void onDataTransform(TDataTransformBean dataTransform, MigrateTaskQueue taskQueue, Resource modelChangesResource) {
    }

    public void onMetaTransform(TMetaTransformBean metaTransform, MigrateTaskQueue taskQueue, Resource modelChangesResource) {
    }
}
