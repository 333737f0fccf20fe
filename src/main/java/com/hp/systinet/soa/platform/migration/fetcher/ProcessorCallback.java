/*
 * Callback contract with one handler for each kind of migration action bean: property, property
 * group, artifact, relationship, data transform and meta transform. Each handler gets the queue it
 * adds its tasks to.
 */
package com.hp.systinet.soa.platform.migration.fetcher;

import com.hp.systinet.platform.migration.model.xmlbeans.TArtifactActionBean;
import com.hp.systinet.platform.migration.model.xmlbeans.TDataTransformBean;
import com.hp.systinet.platform.migration.model.xmlbeans.TMetaTransformBean;
import com.hp.systinet.platform.migration.model.xmlbeans.TPropertyDefinitionActionBean;
import com.hp.systinet.platform.migration.model.xmlbeans.TPropertyGroupDefinitionActionBean;
import com.hp.systinet.platform.migration.model.xmlbeans.TRelationshipActionBean;
import com.hp.systinet.soa.platform.migration.queue.MigrateTaskQueue;

import org.springframework.core.io.Resource;

public interface ProcessorCallback {

    void onProperty(TPropertyDefinitionActionBean property, MigrateTaskQueue queue);

    void onPropertyGroup(TPropertyGroupDefinitionActionBean propertyGroup, MigrateTaskQueue queue);

    /**
     * Only the artifact, data transform and meta transform handlers also receive a Resource
     * alongside the bean and the queue.
     */
    void onArtifact(TArtifactActionBean artifactBean, MigrateTaskQueue queue, Resource resource);

    void onRelationship(TRelationshipActionBean relationshipBean, MigrateTaskQueue queue);

    void onDataTransform(TDataTransformBean dataTransform, MigrateTaskQueue queue, Resource resource);

    void onMetaTransform(TMetaTransformBean metaTransform, MigrateTaskQueue queue, Resource resource);

}
