/*
 * Shared base for migration tasks that work on task and tool artifacts: it holds the old and new
 * model support objects that subclasses read, and offers helpers to queue removal of an artifact,
 * read the tool link out of a task's meta XML, load an artifact's meta from the index registry,
 * and test whether an artifact type exists only in the old model. None of the helpers changes data
 * itself; removal is only scheduled on the queue and runs later as its own task.
 */
package com.hp.systinet.soa.platform.migration.tasks;

import com.hp.systinet.lang.CollectionUtil;
import com.hp.systinet.soa.platform.migration.ArchiveFile;
import com.hp.systinet.soa.platform.migration.InputResolver;
import com.hp.systinet.soa.platform.migration.TaskDescription;
import com.hp.systinet.soa.platform.migration.index.IndexRegistry;
import com.hp.systinet.soa.platform.migration.l10n.L10nMigration;
import com.hp.systinet.soa.platform.migration.queue.MigrateTaskQueue;
import com.hp.systinet.soa.platform.migration.resolvers.ArtifactInstanceResolver;
import com.hp.systinet.soa.platform.model.ModelSupport;

import org.apache.xmlbeans.SimpleValue;
import org.apache.xmlbeans.XmlObject;

abstract class AbstractToolTaskBase extends MigrateTaskBase {

    protected ModelSupport oldModelSupport;
    protected ModelSupport newModelSupport;

    protected AbstractToolTaskBase(TaskDescription taskDescription, InputResolver ruleInput, ModelSupport oldModelSupport, ModelSupport newModelSupport) {
        super(taskDescription, ruleInput);
        this.oldModelSupport = oldModelSupport;
        this.newModelSupport = newModelSupport;
    }

    /**
     * Queues a RemoveArtifactMigrateTask for exactly one uuid, described by the given path; the
     * resolver is built from the same path, so path and uuid must refer to the same artifact.
     */
    protected void scheduleArtifactRemoval(MigrateTaskQueue queue, String path, String uuid) {
        TaskDescription tdesc = new TaskDescription(new L10nMigration("task.delete.artifact", path));
        queue.addTask(new RemoveArtifactMigrateTask(tdesc, CollectionUtil.asSet(new String[]{uuid}),
                new ArtifactInstanceResolver(path, true, false)));
    }

    /**
     * Returns the path of the tool referenced by the task, or {@code null} if there is none.
     *
     * @param taskMetaAsXml task artifact meta as xml object
     */
    protected static String getToolPath(XmlObject taskMetaAsXml) {
        // Only the first p:tool element found anywhere in the meta is used; any further tool
        // elements are ignored.
        final XmlObject[] tools = taskMetaAsXml.selectPath("declare namespace p='http://systinet.com/2005/05/soa/model/property' //p:tool");
        if (tools.length > 0) {
            XmlObject tool = tools[0];
            SimpleValue toolPathAtt = (SimpleValue) tool.selectAttribute("http://www.w3.org/1999/xlink", "href");
            if (toolPathAtt != null) {
                // The href holds the path without its leading slash, so one is added back, e.g.
                // href "x/abc" gives "/x/abc".
                return "/" + toolPathAtt.getStringValue();
            }
        }

        // Null covers both a meta with no p:tool element and a tool element that has no xlink:href
        // attribute.
        return null;
    }

    protected static XmlObject getArtifactMeta(String path, IndexRegistry indexRegistry) {
        // The registry returns null when it has no meta for the path; that null is passed on
        // instead of being parsed.
        final ArchiveFile toolFile = indexRegistry.getArtifactMeta(path);
        if (toolFile != null) {
            return toolFile.parseAsXml();
        }

        return null;
    }

    /**
     * Checks if the artifactType is a custom type.
     */
    protected boolean isCustomTool(String artifactType) {
        // True only for a type the new model no longer knows but the old one does; a type known to
        // both models, or to neither, gives false.
        return newModelSupport.getArtifactDescriptor(artifactType) == null &&
               oldModelSupport.getArtifactDescriptor(artifactType) != null;
    }
}
