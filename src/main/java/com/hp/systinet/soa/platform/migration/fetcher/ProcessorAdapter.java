/*
 * Implements each ProcessorCallback method as a no-op. A subclass can override only the element
 * kinds it handles, and every other kind then reaches processElements and queues nothing.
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

/**
 * Used directly as a callback, it adds no tasks, yet processElements still executes the queue at
 * each commit and at the end.
 */
public class ProcessorAdapter implements ProcessorCallback {
    public void onProperty(TPropertyDefinitionActionBean property, MigrateTaskQueue taskQueue) {
    }

    public void onPropertyGroup(TPropertyGroupDefinitionActionBean propertyGroup, MigrateTaskQueue taskQueue) {
    }

    public void onArtifact(TArtifactActionBean artifact, MigrateTaskQueue taskQueue, Resource modelChangesResource) {
    }

    public void onRelationship(TRelationshipActionBean relationship, MigrateTaskQueue taskQueue) {
    }

    public void onDataTransform(TDataTransformBean dataTransform, MigrateTaskQueue taskQueue, Resource modelChangesResource) {
    }

    public void onMetaTransform(TMetaTransformBean metaTransform, MigrateTaskQueue taskQueue, Resource modelChangesResource) {
    }
}
