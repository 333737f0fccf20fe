/*
 * Handles one BAC server artifact per call: its uuid and path are read from the meta, and unless
 * the index registry already holds a job tool of the BAC discovery job class whose serverUuid
 * parameter equals that uuid, a job tool, a task and a task-to-tool relationship are created with
 * localized names. Otherwise only an info message is logged.
 */
package com.hp.systinet.soa.platform.migration.tasks;

import com.hp.systinet.soa.platform.migration.ArchiveFile;
import com.hp.systinet.soa.platform.migration.ArchiveFileFactory;
import com.hp.systinet.soa.platform.migration.InputResolver;
import com.hp.systinet.soa.platform.migration.TaskDescription;
import com.hp.systinet.soa.platform.migration.impl.MigrationXmlUtils;
import com.hp.systinet.soa.platform.migration.index.IndexRegistry;
import com.hp.systinet.soa.platform.migration.l10n.L10nMigration;
import com.hp.systinet.soa.platform.migration.queue.MigrateTaskQueue;
import com.hp.systinet.soa.platform.model.ModelSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlObject;

/**
 * During upgrade creates a "BAC Import" job tool and task for a BAC server,
 * unless such a job tool already exists for it.
 */
public class BacServerMigrateTask extends AbstractIntegrationTaskBase {

    private static final Log log = LogFactory.getLog(BacServerMigrateTask.class);

	/**
	 * Job class id both written into the new job tool and used by jobToolExists to find an
	 * existing one, so the two uses must agree for duplicates to be detected.
	 */
	private static final String JOB_CLASS_ID_VALUE = "sc-bac-intergration.bacDiscoveryJob";

	public BacServerMigrateTask(TaskDescription taskDescription, InputResolver ruleInput,
			ModelSupport oldModelSupport, ModelSupport newModelSupport, ArchiveFileFactory archiveFileFactory,
            IndexRegistry indexRegistry) {
        super(taskDescription, ruleInput, oldModelSupport, newModelSupport, archiveFileFactory, indexRegistry);
    }

    public void execute(final ArchiveFile input, final MigrateTaskQueue queue) {
        final XmlObject bacMetaAsXml = input.parseAsXml();

        // The server's artifact uuid becomes the serverUuid job parameter, which is what
        // jobToolExists compares.
        final String bacUuid = MigrationXmlUtils.getArtifactUuid(bacMetaAsXml);
		final String bacPath = MigrationXmlUtils.getSourcePath(bacMetaAsXml);
		if (!jobToolExists(bacUuid, JOB_CLASS_ID_VALUE)) {
			// Order is required: the task needs the job tool's path, and the relationship needs
			// both returned paths.
			String jobToolPath = createJobTool(bacUuid, JOB_CLASS_ID_VALUE,
                    L10nMigration.getMessage("task.bacMigration.importToolName").getString());
			String taskPath = createTask(jobToolPath, L10nMigration.getMessage("task.bacMigration.importTaskName").getString(),
                    L10nMigration.getMessage("task.bacMigration.importTaskDescription").getString());
			createRelationship(taskPath, jobToolPath);
            log.info("Job Tool and Task was created for " + bacPath);
        } else {
			log.info("Job Tool for " + bacPath + " already exists, no new Job Tool artifact was created");
		}
	}
}
