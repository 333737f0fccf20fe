/*
 * Makes sure each UDDI registry artifact has a job tool for repository synchronization. When no
 * job tool of that class exists for the registry's uuid, it creates the tool and a task named
 * after the registry. It then links the task to the tool with a relationship. The input meta is
 * only read and is never marked dirty.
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
 * This tasks creates a new Job tool artifact, a task for it and a relationship between them for a UDDI Registry,
 * unless such a Job tool already exists.
 */
public class UddiRegistryMigrateTask extends AbstractIntegrationTaskBase {

    private static final Log log = LogFactory.getLog(UddiRegistryMigrateTask.class);

    /**
     * Job class id used both for the existence check and for the created tool, so the two stay
     * consistent.
     */
    private static final String JOB_CLASS_ID_VALUE = "sc-uddi-integration.repositorySyncJob";

    public UddiRegistryMigrateTask(TaskDescription taskDescription, InputResolver resolver, ModelSupport oldModelSupport, ModelSupport newModelSupport,
        ArchiveFileFactory archiveFileFactory, IndexRegistry indexRegistry) {
        super(taskDescription, resolver, oldModelSupport, newModelSupport, archiveFileFactory, indexRegistry);
    }

    public void execute(ArchiveFile input, MigrateTaskQueue queue) {

        XmlObject uddiMetaAsXml = input.parseAsXml();
        // The registry uuid ties the job tool to this registry in both jobToolExists and
        // createJobTool.
        String uddiUuid = MigrationXmlUtils.getArtifactUuid(uddiMetaAsXml);
        String uddiPath = MigrationXmlUtils.getSourcePath(uddiMetaAsXml);

        // Create a tool artifact if not exists
        if (!jobToolExists(uddiUuid, JOB_CLASS_ID_VALUE)) {
            // The tool is created first because its returned path is needed to create the task,
            // and the relationship then links the task path to the tool path.
            String jobToolPath = createJobTool(uddiUuid, JOB_CLASS_ID_VALUE,
                L10nMigration.getMessage("task.uddiMigration.importToolName").getString());

            // The registry's artifact name is inserted into the localized task name.
            String serverName = MigrationXmlUtils.getArtifactName(uddiMetaAsXml);
            String taskPath = createTask(jobToolPath, L10nMigration.getMessage("task.uddiMigration.importTaskName", serverName).getString(),
                L10nMigration.getMessage("task.uddiMigration.importTaskDescription").getString());

            createRelationship(taskPath, jobToolPath);
            log.info("Job Tool and Task was created for " + uddiPath);
        } else {
            // No artifacts are created, so running the migration again does not duplicate the
            // tool.
            log.info("Job Tool for " + uddiPath + " already exists, no new Job Tool artifact was created");
        }
    }
}
