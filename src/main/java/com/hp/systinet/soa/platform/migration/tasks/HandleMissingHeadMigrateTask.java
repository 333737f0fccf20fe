/*
 * Deletes an artifact revision whose path has no head meta in the index, together with its
 * relationships. execute looks up the head meta for the source path; when one exists it does
 * nothing. Otherwise it logs a warning, removes this revision's meta and data from the index and
 * queues one RemoveRelationshipMigrateTask per relationship indexed for the path, each over its
 * own relationship file.
 */
package com.hp.systinet.soa.platform.migration.tasks;

import com.hp.systinet.soa.platform.migration.ArchiveFile;
import com.hp.systinet.soa.platform.migration.InputResolver;
import com.hp.systinet.soa.platform.migration.TaskDescription;
import com.hp.systinet.soa.platform.migration.impl.MigrationXmlUtils;
import com.hp.systinet.soa.platform.migration.index.IndexRegistry;
import com.hp.systinet.soa.platform.migration.index.RelationKey;
import com.hp.systinet.soa.platform.migration.l10n.L10nMigration;
import com.hp.systinet.soa.platform.migration.queue.MigrateTaskQueue;
import com.hp.systinet.soa.platform.migration.resolvers.EnumeratingInputResolver;
import com.hp.systinet.soa.platform.model.ModelSupport;
import com.hp.systinet.soa.tools.image.LogSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlObject;

/**
 * Deletes data records without head revision.
 *
 */
public class HandleMissingHeadMigrateTask extends MigrateTaskBase {

    private final static Log log = LogFactory.getLog(HandleMissingHeadMigrateTask.class);

    /**
     * Passed unchanged to every queued RemoveRelationshipMigrateTask.
     */
    private ModelSupport oldModelSupport;

    public HandleMissingHeadMigrateTask(TaskDescription taskDescription, ModelSupport oldModelSupport, InputResolver inputResolver) {
        super(taskDescription, inputResolver);
        this.oldModelSupport = oldModelSupport;
    }

    public void execute(ArchiveFile input, MigrateTaskQueue queue) {
        XmlObject instance = input.parseAsXml();
        String sourcePath = MigrationXmlUtils.getSourcePath(instance);

        IndexRegistry indexRegistry = input.getIndexRegistry();
        // Looked up by path alone; a null result is the missing-head case.
        ArchiveFile headFile = indexRegistry.getArtifactMeta(sourcePath);
        if (headFile == null) {
            int revision = MigrationXmlUtils.getArtifactRevision(instance);

            LogSupport.warn(log, new L10nMigration("head.not.found", sourcePath, revision));
            indexRegistry.removeArtifactMeta(sourcePath, revision);
            indexRegistry.removeArtifactData(sourcePath, revision);

            // Each relationship gets its own task with a single-file resolver, so each queued task
            // handles exactly one relationship file once the queue runs it.
            for (RelationKey relation : indexRegistry.listRelations(sourcePath)) {
                TaskDescription tdesc = subTask(new L10nMigration("task.delete.relationship", relation.getType()));
                RemoveRelationshipMigrateTask removeRelation = new RemoveRelationshipMigrateTask(tdesc, oldModelSupport, relation.getType(),
                        new EnumeratingInputResolver(
                                indexRegistry.getRelationshipFile(relation, true)
                        )
                );
                queue.addTask(removeRelation);
            }
        }
    }
}
