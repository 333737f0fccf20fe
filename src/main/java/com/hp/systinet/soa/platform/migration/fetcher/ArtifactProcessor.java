/*
 * Turns one artifact action from the model-changes document into migration tasks on a queue. The
 * public processArtifact asks PlatformMigrator.listChildren for the names under the action's SDM
 * name in the old model and handles each name separately. For each name it first queues a
 * revision-less history task if one is requested. It then hands nested property, relationship,
 * property-group and transform definitions to the processors held by the shared
 * ModelChangesFetcherSupport. Last it queues removal and obsoletion tasks, which carry a cleanup
 * action for the type's index collection.
 */
package com.hp.systinet.soa.platform.migration.fetcher;

import com.hp.systinet.platform.migration.model.xmlbeans.TArtifactActionBean;
import com.hp.systinet.platform.migration.model.xmlbeans.TArtifactObsoletedByBean;
import com.hp.systinet.platform.migration.model.xmlbeans.TDataTransformBean;
import com.hp.systinet.platform.migration.model.xmlbeans.TMetaTransformBean;
import com.hp.systinet.platform.migration.model.xmlbeans.TPropertyDefinitionActionBean;
import com.hp.systinet.platform.migration.model.xmlbeans.TPropertyGroupDefinitionActionBean;
import com.hp.systinet.platform.migration.model.xmlbeans.TRelationshipActionBean;
import com.hp.systinet.soa.platform.migration.PlatformMigrator;
import com.hp.systinet.soa.platform.migration.TaskDescription;
import com.hp.systinet.soa.platform.migration.action.RemoveCollectionAction;
import com.hp.systinet.soa.platform.migration.l10n.L10nMigration;
import com.hp.systinet.soa.platform.migration.queue.MigrateTaskQueue;
import com.hp.systinet.soa.platform.migration.resolvers.ArtifactTypeResolver;
import com.hp.systinet.soa.platform.migration.tasks.HandleHistoryRevisionsMigrateTask;
import com.hp.systinet.soa.platform.migration.tasks.ObsoleteArtifactMigrateTask;
import com.hp.systinet.soa.platform.migration.tasks.RemoveArtifactMigrateTask;

import java.util.Arrays;
import java.util.List;

import org.springframework.core.io.Resource;

public class ArtifactProcessor extends ProcessorBase {
    public void processArtifact(TArtifactActionBean tArtifactActionBean, MigrateTaskQueue queue, TaskDescription parentTask, ModelChangesFetcherSupport support, Resource modelChangesResource) {
        // Every returned name gets the full set of tasks built below; an empty list queues nothing
        // for this action.
        List<String> artifactSdmNames = PlatformMigrator.listChildren(oldModelSupport, tArtifactActionBean.getSdmName());

        for (String artifactSdmName : artifactSdmNames)
            processArtifact(tArtifactActionBean, queue, parentTask, support, modelChangesResource, artifactSdmName);
    }

    private void processArtifact(TArtifactActionBean tArtifactActionBean, MigrateTaskQueue queue, TaskDescription parentTask, ModelChangesFetcherSupport support, Resource modelChangesResource, String sdmName) {
        // Only the presence of the revisionLess element matters here; its content is not read.
        if (tArtifactActionBean.getRevisionLess() != null) {
            TaskDescription tdesc = new TaskDescription(new L10nMigration("task.revisionless", sdmName));
            queue.addTask(new HandleHistoryRevisionsMigrateTask(tdesc, true, new ArtifactTypeResolver(oldModelSupport, sdmName)));
        }

        // Nested definitions are scoped to this artifact by passing sdmName, with the remaining
        // context arguments passed as null.
        for (TPropertyDefinitionActionBean property : tArtifactActionBean.getPropertyArray())
            support.getPropertyProcessor().processPropertyDefinition(property, sdmName, null, queue, null, null);

        for (TRelationshipActionBean relationship : tArtifactActionBean.getRelationshipArray())
            support.getRelationshipProcessor().processRelationship(relationship, queue, sdmName, null, null, null);

        for (TPropertyGroupDefinitionActionBean propertyGroup : tArtifactActionBean.getPropertyGroupArray())
            support.getPropertyGroupProcessor().processGroupDefinition(propertyGroup, queue, sdmName, null, null);

        // Transforms are resolved by DataTransformProcessor against the new model, while the
        // removal and obsoletion tasks below resolve against oldModelSupport.
        for (TDataTransformBean dataTransform : tArtifactActionBean.getDataTransformArray())
            support.getDataTransformProcessor().processDataTransformDefinitionType(dataTransform, queue, modelChangesResource, sdmName, null);

        for (TMetaTransformBean metaTransform : tArtifactActionBean.getMetaTransformArray())
            support.getDataTransformProcessor().processMetaTransformDefinitionType(metaTransform, queue, modelChangesResource, sdmName, null);

        if (tArtifactActionBean.sizeOfRemovedArray() > 0) {
            TaskDescription tdesc = new TaskDescription(new L10nMigration("task.delete.artifact", sdmName));
            RemoveArtifactMigrateTask removeTask = new RemoveArtifactMigrateTask(tdesc, tArtifactActionBean.getRemovedArray(), new ArtifactTypeResolver(oldModelSupport, sdmName, true, false));
            // The collection-cleanup action is attached only when all() is true on the built
            // removal task; otherwise the task is queued without cleanup.
            if (removeTask.all())
                removeTask.setCleanupAction(new RemoveCollectionAction(sdmName, oldModelSupport, indexRegistry));
            queue.addTask(removeTask);
        }

        if (tArtifactActionBean.getObsoletedByArray().length > 0) {
            // This description is nested under parentTask, or is a root description when
            // parentTask is null, unlike the other task descriptions built here.
            TaskDescription tdesc = TaskDescription.subTask(parentTask, new L10nMigration("task.obsolete.artifact", sdmName));
            List<TArtifactObsoletedByBean> obsoleted = Arrays.asList(tArtifactActionBean.getObsoletedByArray());
            ObsoleteArtifactMigrateTask obsoleteTask = new ObsoleteArtifactMigrateTask(tdesc, support, sdmName, obsoleted, modelChangesResource, new ArtifactTypeResolver(oldModelSupport, sdmName, true, false));
            // Unlike removal, obsoletion always attaches the collection-cleanup action.
            obsoleteTask.setCleanupAction(new RemoveCollectionAction(sdmName, oldModelSupport, indexRegistry));
            queue.addTask(obsoleteTask);
        }
    }
}
