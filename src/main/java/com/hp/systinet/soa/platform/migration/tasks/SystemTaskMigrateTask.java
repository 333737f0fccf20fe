/*
 * Reviews scheduled task artifacts during migration. A task whose tool path is missing, lies under
 * the BIRT report collection, or has no artifact meta in the index is logged and queued for
 * removal. Otherwise the first task with an enabled schedule claims its tool path, and any later
 * task that refers to an already claimed tool has its schedule disabled. The claimed paths live in
 * an instance field, so the result depends on the order in which one task instance receives its
 * inputs.
 */
package com.hp.systinet.soa.platform.migration.tasks;

import com.hp.systinet.soa.platform.migration.ArchiveFile;
import com.hp.systinet.soa.platform.migration.InputResolver;
import com.hp.systinet.soa.platform.migration.TaskDescription;
import com.hp.systinet.soa.platform.migration.impl.MigrationXmlUtils;
import com.hp.systinet.soa.platform.migration.index.IndexRegistry;
import com.hp.systinet.soa.platform.migration.l10n.L10nMigration;
import com.hp.systinet.soa.platform.migration.queue.MigrateTaskQueue;
import com.hp.systinet.soa.platform.model.ModelSupport;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.SimpleValue;
import org.apache.xmlbeans.XmlObject;

public class SystemTaskMigrateTask extends AbstractToolTaskBase {

    private static final Log log = LogFactory.getLog(SystemTaskMigrateTask.class);

    /**
     * Tasks whose tool path starts with this prefix are always scheduled for deletion.
     */
    private static final String BIRT_REPORT_COLLECTION = "/hpsoaBirtReports";

    /**
     * Tool paths already claimed by an enabled task; the set persists across execute calls on the
     * same instance.
     */
    private Set<String> toolArtifactPaths = new HashSet<String>();


    public SystemTaskMigrateTask(TaskDescription taskDescription, InputResolver resolver, ModelSupport oldModelSupport, ModelSupport newModelSupport) {
        super(taskDescription, resolver, oldModelSupport, newModelSupport);
    }


    public void execute(ArchiveFile input, MigrateTaskQueue queue) {
        XmlObject metaAsXml = input.parseAsXml();

        String toolPath = getToolPath(metaAsXml);
        // Checks run left to right, so toolExists only runs for non-null paths outside the report
        // collection.
        if (toolPath == null || toolPath.startsWith(BIRT_REPORT_COLLECTION) || !toolExists(toolPath, input.getIndexRegistry())) {
            String taskPath = MigrationXmlUtils.getSourcePath(metaAsXml);
            log.warn(L10nMigration.getMessage("task.taskMigration.deleteTaskWithoutTool", taskPath));
            scheduleArtifactRemoval(queue, taskPath, MigrationXmlUtils.getArtifactUuid(metaAsXml));
        }
        else {
            // The tool already has an enabled task, so this task's schedule is switched off.
            if (toolArtifactPaths.contains(toolPath)) {
                disableSchedule(metaAsXml, toolPath);
                input.setDirty(true);
            }
            else {
                // Only an enabled schedule claims the tool, so a disabled task never causes a
                // later enabled one to be disabled.
                if (isScheduleEnabled(metaAsXml))
                    toolArtifactPaths.add(toolPath);
            }
        }
    }


    /**
     * A tool exists when the index registry holds an artifact meta for its path.
     */
    private static boolean toolExists(String toolPath, IndexRegistry indexRegistry) {
        ArchiveFile archiveFile = indexRegistry.getArtifactMeta(toolPath);
        return archiveFile != null;
    }

    private static void disableSchedule(XmlObject metaAsXml, String toolPath) {
        SimpleValue enabledAtt = getScheduleEnabledAtt(metaAsXml);

        // Without an enabled attribute nothing is changed or logged.
        if (enabledAtt != null) {
            enabledAtt.setStringValue(Boolean.FALSE.toString());
            String taskPath = MigrationXmlUtils.getSourcePath(metaAsXml);
            log.warn(L10nMigration.getMessage("task.taskMigration.disabledTask", taskPath, toolPath));
        }
    }

    private static boolean isScheduleEnabled(XmlObject metaAsXml) {
        SimpleValue enabledAtt = getScheduleEnabledAtt(metaAsXml);

        // A missing scheduled property or enabled attribute counts as disabled; otherwise only the
        // text "true", ignoring case, counts as enabled.
        if (enabledAtt != null)
            return Boolean.parseBoolean(enabledAtt.getStringValue());
        return false;
    }

    /**
     * Takes the first p:scheduled element anywhere in the document and returns its unqualified
     * enabled attribute, or null.
     */
    private static SimpleValue getScheduleEnabledAtt(XmlObject metaAsXml) {
        // this is not a good idea in terms of upgradability ...
        XmlObject[] scheduledProperties = metaAsXml.selectPath("declare namespace p='http://systinet.com/2005/05/soa/model/property' //p:scheduled");

        if (scheduledProperties.length > 0) {
            XmlObject scheduledProperty = scheduledProperties[0];
            return (SimpleValue) scheduledProperty.selectAttribute(null, "enabled");
        }
        else
            return null;
    }
}
