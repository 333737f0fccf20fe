/*
 * Turns one relationship action from a migration description into queued migration tasks for a
 * single artifact type. The old model's property descriptor decides whether the action applies and
 * whether the relationship is read from its source or its target side. One RelationResolver, set
 * up with the artifact type, path and outgoing relation name, is shared by the split, removal and
 * copy tasks. The obsolete task may get its own resolver restricted to listed target types. Tasks
 * are added to the queue in a fixed order (split, remove, obsolete, copy), each as a subtask of
 * parentTask.
 */
package com.hp.systinet.soa.platform.migration.fetcher;

import com.hp.systinet.platform.migration.model.xmlbeans.TCopyPropertyToPropertyBean;
import com.hp.systinet.platform.migration.model.xmlbeans.TObsoletedByBean;
import com.hp.systinet.platform.migration.model.xmlbeans.TRelationshipActionBean;
import com.hp.systinet.platform.migration.model.xmlbeans.TRelationshipSplitBean;
import com.hp.systinet.platform.migration.model.xmlbeans.TSdmEntitySelectorBean;
import com.hp.systinet.repository.sdm.desc.PropertyDescriptor;
import com.hp.systinet.soa.platform.migration.InputResolver;
import com.hp.systinet.soa.platform.migration.TaskDescription;
import com.hp.systinet.soa.platform.migration.l10n.L10nMigration;
import com.hp.systinet.soa.platform.migration.queue.MigrateTaskQueue;
import com.hp.systinet.soa.platform.migration.resolvers.RelationResolver;
import com.hp.systinet.soa.platform.migration.tasks.CopyRelationshipMigrateTask;
import com.hp.systinet.soa.platform.migration.tasks.NgObsoleteRelationshipMigrateTask;
import com.hp.systinet.soa.platform.migration.tasks.NgSplitRelationshipMigrateTask;
import com.hp.systinet.soa.platform.migration.tasks.RemoveRelationshipMigrateTask;

import java.util.HashSet;
import java.util.Set;

public class RelationshipProcessor extends ProcessorBase {
   /**
    * A single action can enqueue up to four tasks; any part of the action that is absent adds
    * nothing, and a property that is unknown to the old model or is not a relationship produces no
    * tasks at all.
    */
   public void processRelationship(TRelationshipActionBean relationship, MigrateTaskQueue taskQueue, String artifactSdmName, String sourcePath, TaskDescription parentTask, String originalSdmName) {
      String propName = relationship.getSdmName();
      PropertyDescriptor pdesc = null;
      // With no type name at all the property is looked up by name alone; otherwise
      // originalSdmName wins over artifactSdmName, so a renamed type is still resolved under its
      // old name.
      if (artifactSdmName == null && originalSdmName == null) {
         pdesc = oldModelSupport.getPropertyDescriptor(propName);
      } else {
         pdesc = oldModelSupport.getPropertyDescriptor(originalSdmName == null ? artifactSdmName : originalSdmName, propName);
      }

      // Plain (non-relationship) properties are ignored here without any error.
      if (pdesc != null && pdesc.isRelationship()) {
         RelationResolver inputResolver = new RelationResolver();
         String outgoingRelation;
         // incoming relationships are resolved through their outgoing inverse
         if (pdesc.isIncomingRelationship()) {
            outgoingRelation = pdesc.getInversePropertyDescriptor().getSdmName();
            inputResolver.setTargetType(artifactSdmName);
            // The artifact sits at the target end of the stored relation, so its type and path
            // constrain the target rather than the source.
            inputResolver.setTargetPath(sourcePath);
         } else {
            outgoingRelation = propName;
            inputResolver.setSourceType(artifactSdmName);
            inputResolver.setSourcePath(sourcePath);
         }

         // Every task below that uses inputResolver reads this outgoing name, so for an incoming
         // property the inverse name is the one queried.
         inputResolver.setRelationType(outgoingRelation);
         TRelationshipSplitBean split = relationship.getSplit();
         TaskDescription tdesc;
         // A split element without a mapping is skipped, so an empty split never creates a task.
         if (split != null && split.isSetMapping()) {
            tdesc = TaskDescription.subTask(parentTask, new L10nMigration("task.transform.relationship", new Object[]{propName}));
            taskQueue.addTask(new NgSplitRelationshipMigrateTask(tdesc, propName, split.getMapping(), inputResolver));
         }

         // Removal names the outgoing relation in both its label and task, unlike split and
         // obsolete, which use propName.
         if (relationship.getRemoved() != null) {
            tdesc = TaskDescription.subTask(parentTask, new L10nMigration("task.delete.relationship", new Object[]{outgoingRelation}));
            taskQueue.addTask(new RemoveRelationshipMigrateTask(tdesc, oldModelSupport, outgoingRelation, inputResolver));
         }

         TObsoletedByBean obsoletedBy = relationship.getObsoletedBy();
         if (obsoletedBy != null) {
            InputResolver resolver = inputResolver;
            // Only when target selectors are given is a separate resolver built; otherwise the
            // obsolete task shares inputResolver.
            if (obsoletedBy.getIfTargetArray().length > 0) {
               // The set drops repeated target type names, so a selector listed twice filters the
               // same as once.
               Set<String> targets = new HashSet();
               TSdmEntitySelectorBean[] ifTargets = obsoletedBy.getIfTargetArray();
               int count = ifTargets.length;

               for(int i = 0; i < count; ++i) {
                  TSdmEntitySelectorBean target = ifTargets[i];
                  targets.add(target.getSdmName());
               }

               // This resolver is built from propName, not from outgoingRelation, and is not given
               // the incoming/outgoing split above.
               resolver = new RelationResolver(propName, artifactSdmName, targets, sourcePath);
            }

            tdesc = TaskDescription.subTask(parentTask, new L10nMigration("task.obsolete.relationship", new Object[]{propName, obsoletedBy.getSdmName()}));
            // The replacement property name and its useType are passed on unchanged, and both
            // model supports are handed over so the task can read the old model and write the new
            // one.
            taskQueue.addTask(new NgObsoleteRelationshipMigrateTask(tdesc, oldModelSupport, newModelSupport, propName, obsoletedBy.getSdmName(), obsoletedBy.getUseType(), resolver));
         }

         // The copy task gets the whole copyTo element, not only its name, and only the new model
         // support.
         TCopyPropertyToPropertyBean copyTo = relationship.getCopyTo();
         if (copyTo != null) {
            tdesc = TaskDescription.subTask(parentTask, new L10nMigration("task.copy.relationship", new Object[]{propName, copyTo.getSdmName()}));
            taskQueue.addTask(new CopyRelationshipMigrateTask(tdesc, newModelSupport, copyTo, inputResolver));
         }

      }
   }
}
