/*
 * Retypes an artifact into the definition named by the first matching obsoletedBy entry, and moves
 * it when the new definition lives in another collection. execute picks that entry and derives the
 * old and new collection, name and path from the artifact's source path. It then calls
 * moveArtifactRevision for the current meta and for each historical meta; that method rewrites the
 * metadata and moves meta and data files inside the IndexRegistry while remapping them in the
 * MigrateTaskQueue. Relationships touching the artifact are repointed by queued transform
 * subtasks, and their index keys are updated. Finally the entry's nested property, group,
 * relationship and transform actions go to the processors of ModelChangesFetcherSupport.
 */
package com.hp.systinet.soa.platform.migration.tasks;

import com.hp.systinet.platform.migration.model.xmlbeans.TArtifactObsoletedByBean;
import com.hp.systinet.platform.migration.model.xmlbeans.TDataTransformBean;
import com.hp.systinet.platform.migration.model.xmlbeans.TMetaTransformBean;
import com.hp.systinet.platform.migration.model.xmlbeans.TPropertyDefinitionActionBean;
import com.hp.systinet.platform.migration.model.xmlbeans.TPropertyGroupDefinitionActionBean;
import com.hp.systinet.platform.migration.model.xmlbeans.TRelationshipActionBean;
import com.hp.systinet.soa.platform.migration.ArchiveFile;
import com.hp.systinet.soa.platform.migration.InputResolver;
import com.hp.systinet.soa.platform.migration.TaskDescription;
import com.hp.systinet.soa.platform.migration.fetcher.ModelChangesFetcherSupport;
import com.hp.systinet.soa.platform.migration.fetcher.ProcessorAdapter;
import com.hp.systinet.soa.platform.migration.impl.MigrationXmlUtils;
import com.hp.systinet.soa.platform.migration.impl.XPath;
import com.hp.systinet.soa.platform.migration.index.IndexRegistry;
import com.hp.systinet.soa.platform.migration.index.RelationKey;
import com.hp.systinet.soa.platform.migration.l10n.L10nMigration;
import com.hp.systinet.soa.platform.migration.queue.MigrateTaskQueue;
import com.hp.systinet.soa.platform.migration.queue.QueueExecutorCallback;
import com.hp.systinet.soa.platform.migration.resolvers.EnumeratingInputResolver;
import com.hp.systinet.xmltransform.TransformRuleXmlInsertAttribute;
import com.hp.systinet.xmltransform.TransformRuleXmlRename;
import com.hp.systinet.xmltransform.TransformRuleXmlSubstitute;
import com.hp.systinet.xmltransform.XmlUtils;
import com.hp.systinet.xmltransform.XmlValueProvider;

import java.util.List;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.XmlObject;
import org.springframework.core.io.Resource;

/**
 * Changes definition, including all artifact references, and reindexes all files for obsolete artifact.
 * 
 * 
 */
public class ObsoleteArtifactMigrateTask extends MigrateTaskBase {
    /**
     * Candidate obsoletedBy entries, tried in list order; only the first whose condition matches
     * the artifact is applied.
     */
    private List<TArtifactObsoletedByBean> obsoletedList;
    /**
     * Supplies the new model's collection names and type hierarchies, plus the processors that
     * handle the nested actions of an entry.
     */
    private ModelChangesFetcherSupport support;
    /**
     * Definition name before the change, passed to the property and relationship processors
     * alongside the new one.
     */
    private String oldSdmName;
    /**
     * Model changes resource, handed to support.processElements together with the selected entry.
     */
    private Resource modelChangesResource;

    public ObsoleteArtifactMigrateTask(TaskDescription taskDescription, ModelChangesFetcherSupport support,
            String oldSdmName, List<TArtifactObsoletedByBean> obsoletedList, Resource modelChangesResource,
            InputResolver inputResolver) {
        super(taskDescription, inputResolver);
        this.support = support;
        this.oldSdmName = oldSdmName;
        this.obsoletedList = obsoletedList;
        this.modelChangesResource = modelChangesResource;
    }

    /**
     * Moves artifact metadata and related data file.
     * 
     * @param indexRegistry active index registry
     * @param metaFile input file to be processed
     * @param newSourceName new source name
     * @param newSourcePath new source path
     * @param oldSourceName old source name 
     * @param newSdmName new artifact definition name of the obsoleted artifact 
     * @param oldCollectionName old collection name
     * @param newCollectionName new collection name
     * @param historic If true, metadata is handled as historical.
     * @param securityFile security file of the artifact, may be null
     * @param queue task queue whose files are remapped to the moved ones
     */
    private void moveArtifactRevision(IndexRegistry indexRegistry, ArchiveFile metaFile, String newSourceName,
            String newSourcePath, String oldSourceName, String newSdmName, String oldCollectionName,
            String newCollectionName, boolean historic, ArchiveFile securityFile, MigrateTaskQueue queue) {

        // The meta is parsed once, and every rule below edits this same XmlObject. That object is
        // then either flushed in place or passed to createArtifactMeta.
        XmlObject instance = metaFile.parseAsXml();

        // Only historical metas are addressed by their own revision; the current meta uses 0 in
        // every registry call below.
        int rev = historic ? MigrationXmlUtils.getArtifactRevision(instance) : 0;

        // The collection element is rewritten only on a real change, and in the slash-wrapped
        // form, for example "/apps/" for collection apps.
        if (!newCollectionName.equals(oldCollectionName))
            // change collection name if collection name changes
            new TransformRuleXmlSubstitute(new XPath("http://systinet.com/2005/05/repository", "meta", "collection")
                    .toString(), XmlUtils.xmlTextElement("http://systinet.com/2005/05/repository", "r", "collection",
                    "/" + newCollectionName + "/")).execute(instance);

        // set new path
        new TransformRuleXmlSubstitute(new XPath("http://systinet.com/2005/05/repository", "meta", "path").toString(),
                XmlUtils.xmlTextElement("http://systinet.com/2005/05/repository", "r", "path", newSourcePath))
                .execute(instance);

        // change type of artifact
        XPath desc = new XPath("http://systinet.com/2005/05/repository", "meta", "extensions", "descriptor")
                .addNq("child::*");
        // Renames the descriptor's root child element to the new definition name, which is what
        // changes the artifact's type.
        new TransformRuleXmlRename(desc.toString(), newSdmName).execute(instance);

        // change href
        new TransformRuleXmlInsertAttribute(desc.toString(), new QName("http://www.w3.org/1999/xlink", "href"),
                newSourcePath.substring(1), true).execute(instance);

        // set property type
        XmlObject typeHierarchy = support.getNewModelSupport().getArtifactTypeHierarchy(newSdmName);
        // When the new model has no type hierarchy for the definition, the substitution below
        // receives a null provider.
        XmlValueProvider typeProvider = typeHierarchy == null ? null : XmlUtils.valueOf(typeHierarchy);
        new TransformRuleXmlSubstitute(desc.add("http://systinet.com/2005/05/soa/model/propertyGroup",
                "artifactTypeGroup").toString(), typeProvider).execute(instance);

        // A kept name in the same collection is still taken by the old entry, so the meta is
        // rewritten where it is, and its data and security stay.
        if (newSourceName.equals(oldSourceName) && newCollectionName.equals(oldCollectionName)) {
            // From execute, the source name changes only together with the collection, so this
            // in-place branch runs exactly when the collection stays the same. The file is marked
            // dirty and flushed here because it is not recreated, and the registry cache is
            // refreshed from the edited meta.
            metaFile.setDirty(true);
            metaFile.flush();
            indexRegistry.cacheArtifactUuidAndType(instance);
            return;
        }

        // move metas
        ArchiveFile newMeta = indexRegistry.createArtifactMeta(instance, newSourceName, newCollectionName,
                oldCollectionName, securityFile, rev);
        // The new meta is created, with the security file and revision, before the old entry is
        // removed. The remap lets tasks already queued for the old file work on the new one.
        indexRegistry.removeArtifactMeta(oldSourceName, oldCollectionName, rev);
        queue.remap(metaFile, newMeta);

        // move data
        ArchiveFile dataFile = indexRegistry.getArtifactData(oldSourceName, oldCollectionName, rev);
        // A revision may have no data file; in that case only the meta moves.
        if (dataFile != null) {
            ArchiveFile newData = indexRegistry.createArtifactData(dataFile, newSourceName,
                    newCollectionName, rev);
            indexRegistry.removeArtifactData(oldSourceName, oldCollectionName, rev);
            queue.remap(dataFile, newData);
        }

    }

    /**
     * Applies at most one obsoletedBy entry: the loop ends with break after the first entry it
     * processes, and if no entry matches, nothing is changed.
     */
    public void execute(final ArchiveFile input, final MigrateTaskQueue queue) {

        XmlObject instance = input.parseAsXml();
        final IndexRegistry indexRegistry = input.getIndexRegistry();

        // find proper obsoletedBy element
        for (TArtifactObsoletedByBean obsoleted : obsoletedList) {
            // An entry with an if expression is skipped when that XPath, evaluated with the
            // entry's namespaces, selects nothing in the meta. An entry without one always
            // matches.
            if (obsoleted.getIf() != null && new XPath().usingNamespacesOf(obsoleted).addNq(obsoleted.getIf()).from(
                    instance).length == 0)
                continue;

            // compute new collection name
            final String newSdmName = obsoleted.getSdmName();
            String newCollectionName = support.getNewModelSupport().getCollectionName(newSdmName);

            // compute old and new source name/path
            String sourcePath = MigrationXmlUtils.getSourcePath(instance);

            // Source paths have the form /collection/name, so "/services/abc" gives collection
            // "services" and name "abc". A path without a second slash makes indexOf return -1,
            // and substring then throws.
            String oldCollectionName = sourcePath.substring(1, sourcePath.indexOf('/', 1));

            String oldSourceName = sourcePath.substring(sourcePath.indexOf('/', 1) + 1);
            String uuid = MigrationXmlUtils.getUuid(instance);
            // Moving to another collection renames the artifact to its uuid, so /services/abc with
            // uuid u1 moving to apps becomes /apps/u1. Within the same collection the name is
            // kept.
            String newSourceName = !newCollectionName.equals(oldCollectionName) ? uuid : oldSourceName;
            final String newSourcePath = "/" + newCollectionName + "/" + newSourceName;

            // get and move security
            ArchiveFile securityFile = indexRegistry.getArtifactSecurity(sourcePath);

            // move artifact - includes metas
            moveArtifactRevision(indexRegistry, input, newSourceName, newSourcePath, oldSourceName, newSdmName,
                    oldCollectionName, newCollectionName, false, securityFile, queue);

            // move history
            int revision = MigrationXmlUtils.getArtifactRevision(instance);
            // Historical metas are requested for revisions 1 to revision - 1, for example 1 to 4
            // when the current meta is revision 5; for revision 1 the bounds are 1 and 0.
            List<ArchiveFile> historyFiles = indexRegistry.listArtifactMetas(sourcePath, false, true, 1, revision - 1);
            for (final ArchiveFile file : historyFiles) {
                moveArtifactRevision(indexRegistry, file, newSourceName, newSourcePath, oldSourceName, newSdmName,
                        oldCollectionName, newCollectionName, true, null, queue);
            }

            // relationships related to this artifact
            for (RelationKey relation : indexRegistry.listRelations(sourcePath)) {
                // A relation whose source path differs from the old path is treated below as one
                // where this artifact is the target; otherwise it is the source.
                final ArchiveFile relationFile = indexRegistry.getRelationshipFile(relation, true);

                if (!relation.getSourcePath().equals(sourcePath)) {
                    // if target of relationship - change target 
                    List<ArchiveFile> files = indexRegistry.listArtifactMetas(relation.getSourceCollection(),
                            relation.getSourceName(), true, true, 1, Integer.MAX_VALUE);

                    // change relationship in source artifacts
                    if (!files.isEmpty()) {
                        // Selects, in every listed meta of the source artifact, the property
                        // element named by the relation type under the descriptor.
                        // getTargetPathCondition narrows that match by the old path, the use type
                        // and the target revision.
                        String xpath = "declare namespace r='http://systinet.com/2005/05/repository'; declare namespace p='http://systinet.com/2005/05/soa/model/property'; declare namespace xlink='http://www.w3.org/1999/xlink'; /r:meta/r:extensions/r:descriptor/child::*//p:"
                                + relation.getType() + getTargetPathCondition(
                                sourcePath, relation.getUseType(), relation.getTargetRev());

                        TransformRuleXmlInsertAttribute changeTarget;
                        // The new href drops the leading slash and keeps any pinned revision. New
                        // path /apps/u1 with target revision 3 gives apps/u1?revision=3, and with
                        // revision 0 it gives just apps/u1.
                        changeTarget = new TransformRuleXmlInsertAttribute(xpath, new QName("http://www.w3.org/1999/xlink", "href"), newSourcePath.substring(1)
                                + (relation.getTargetRev() > 0 ? ("?revision=" + relation.getTargetRev()) : ""),
                                true);
                        TaskDescription tdesc = subTask(new L10nMigration("task.change.relationship.target",
                                relation.getType(), relation.getUseType(), sourcePath, newSourcePath));
                        // Queued as a subtask over the source artifact's metas rather than applied
                        // here.
                        queue.addTask(new XmlTransformMigrateTask(tdesc, changeTarget,
                                new EnumeratingInputResolver(files)), true);
                    }

                    // fix relationship targets
                    TransformRuleXmlSubstitute changeTarget = new TransformRuleXmlSubstitute(new XPath(
                            "http://systinet.com/2005/05/repository", "relationship", "target", "path").toString(),
                            XmlUtils.xmlTextElement("http://systinet.com/2005/05/repository", "r", "path",
                            newSourcePath));
                    TaskDescription tdesc = subTask(new L10nMigration("task.change.relationship.file.target"));
                    queue.addTask(new XmlTransformMigrateTask(tdesc, changeTarget, new EnumeratingInputResolver(
                            relationFile)), true);

                    // The new key keeps the source path, type, use type and target revision but
                    // takes the new target path; the old key is passed second.
                    indexRegistry.updateRelationshipFile(new RelationKey(relation.getSourcePath(), newSourcePath,
                            relation.getType(), relation.getUseType(), relation.getTargetRev()), relation);
                } else {
                    // if source of relationship - change source
                    TransformRuleXmlSubstitute changeSource = new TransformRuleXmlSubstitute(new XPath(
                            "http://systinet.com/2005/05/repository", "relationship", "source", "path").toString(),
                            XmlUtils.xmlTextElement("http://systinet.com/2005/05/repository", "r", "path",
                            newSourcePath));
                    TaskDescription tdesc = subTask(new L10nMigration("task.change.relationship.file.source"));
                    queue.addTask(new XmlTransformMigrateTask(tdesc, changeSource, new EnumeratingInputResolver(
                            relationFile)), true);

                    // When the artifact is the source, only the source path changes, both in the
                    // relationship file and in the index key.
                    indexRegistry.updateRelationshipFile(new RelationKey(newSourcePath, relation.getTargetPath(),
                            relation.getType(), relation.getUseType(), relation.getTargetRev()), relation);
                }

            }

            // processElements dispatches the entry's nested actions to the adapter below. Each
            // handler passes the new definition name and new source path so that the processors
            // act on the moved artifact.
            support.processElements(obsoleted, modelChangesResource, queue, new ProcessorAdapter() {

                @Override
                public void onProperty(TPropertyDefinitionActionBean property, MigrateTaskQueue taskQueue) {
                    // The property and relationship handlers also receive oldSdmName; the group
                    // and transform handlers do not.
                    support.getPropertyProcessor().processPropertyDefinition(property, newSdmName, newSourcePath, taskQueue,
                            getTaskDescription(), oldSdmName);
                }

                @Override
                public void onPropertyGroup(TPropertyGroupDefinitionActionBean propertyGroup, MigrateTaskQueue taskQueue) {
                    support.getPropertyGroupProcessor().processGroupDefinition(propertyGroup, taskQueue, newSdmName,
                            newSourcePath, getTaskDescription());
                }

                @Override
                public void onRelationship(final TRelationshipActionBean relationship, MigrateTaskQueue taskQueue) {
                    support.getRelationshipProcessor().processRelationship(relationship, taskQueue, newSdmName,
                            newSourcePath, getTaskDescription(), oldSdmName);
                }

                @Override
                public void onDataTransform(TDataTransformBean dataTransformBean, MigrateTaskQueue taskQueue,
                        Resource modelChangesResource) {
                    support.getDataTransformProcessor().processDataTransformDefinitionInstance(dataTransformBean, taskQueue,
                            modelChangesResource, newSourcePath, getTaskDescription());
                }

                @Override
                public void onMetaTransform(TMetaTransformBean metaTransformBean, MigrateTaskQueue taskQueue,
                        Resource modelChangesResource) {
                    support.getDataTransformProcessor().processMetaTransformDefinitionInstance(metaTransformBean,
                            taskQueue, modelChangesResource, newSourcePath, getTaskDescription());
                }
            }, new QueueExecutorCallback() {

                @Override
                public boolean executeQueue(MigrateTaskQueue taskQueue, boolean explicitCommitRequested) {
                    // Queues handed over by processElements are processed only when an explicit
                    // commit is requested; otherwise the callback reports success without running
                    // them.
                    return explicitCommitRequested ? taskQueue.process() : true;
                }

            });
            // Later entries in obsoletedList are never applied, even if their conditions would
            // match.
            break;

        }
    }
}
