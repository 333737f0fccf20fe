/*
 * Removes task artifacts whose referenced tool is of a custom type, because such tasks need manual
 * migration. execute reads the task meta, finds the tool path, loads the tool's meta from the
 * archive's index registry and passes the tool's SDM name to isCustomTool. A task with no tool
 * path, or with a standard tool, is left unchanged. A tool path whose meta cannot be found only
 * logs an error, and the task stays in place.
 */
package com.hp.systinet.soa.platform.migration.tasks;

import com.hp.systinet.soa.platform.migration.ArchiveFile;
import com.hp.systinet.soa.platform.migration.InputResolver;
import com.hp.systinet.soa.platform.migration.TaskDescription;
import com.hp.systinet.soa.platform.migration.impl.MigrationXmlUtils;
import com.hp.systinet.soa.platform.migration.queue.MigrateTaskQueue;
import com.hp.systinet.soa.platform.model.ModelSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlObject;

public class CustomTaskMigrateTask extends AbstractToolTaskBase {

   private static final Log log = LogFactory.getLog(CustomTaskMigrateTask.class);

   public CustomTaskMigrateTask(TaskDescription taskDescription, InputResolver resolver, ModelSupport oldModelSupport, ModelSupport newModelSupport) {
      super(taskDescription, resolver, oldModelSupport, newModelSupport);
   }

   public void execute(ArchiveFile input, MigrateTaskQueue queue) {
      XmlObject taskMetaAsXml = input.parseAsXml();

      String taskPath = MigrationXmlUtils.getSourcePath(taskMetaAsXml);
      String toolPath = getToolPath(taskMetaAsXml);

      if (toolPath != null) {
         XmlObject toolMetaAsXml = getArtifactMeta(toolPath, input.getIndexRegistry());
         if (toolMetaAsXml != null) {
            // Only the tool itself is used to determine whether the task is custom or standard.
            String toolArtifactType = MigrationXmlUtils.getArtifactSdmName(toolMetaAsXml);
            if (isCustomTool(toolArtifactType)) {
               // Removal is not done here. It is scheduled on the queue, identified by the task's
               // path and UUID, while this task's own input file is left unmodified.
               scheduleArtifactRemoval(queue, taskPath, MigrationXmlUtils.getArtifactUuid(taskMetaAsXml));

               log.warn("Custom tasks cannot be migrated automatically. " +
                        "Please migrate the task " + taskPath + " manually.");
            }
         } else {
            // An unresolved reference is reported rather than thrown, so migration continues with
            // the remaining tasks.
            log.error("Tool " + toolPath + " could not be located. It is referenced from task " + taskPath + ". " +
                      "Image is in inconsistent state.");
         }
      }
   }
}
