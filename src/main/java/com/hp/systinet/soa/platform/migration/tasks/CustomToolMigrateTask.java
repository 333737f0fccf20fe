/*
 * Removes tool artifacts of custom types and warns that they must be migrated by hand. The type
 * check uses the artifact's SDM name through isCustomTool. Any other tool meta is left untouched,
 * and the input file is never marked dirty.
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

public class CustomToolMigrateTask extends AbstractToolTaskBase {

   private static final Log log = LogFactory.getLog(CustomToolMigrateTask.class);

   public CustomToolMigrateTask(TaskDescription taskDescription, InputResolver resolver, ModelSupport oldModelSupport, ModelSupport newModelSupport) {
      super(taskDescription, resolver, oldModelSupport, newModelSupport);
   }

   public void execute(ArchiveFile input, MigrateTaskQueue queue) {
      XmlObject metaAsXml = input.parseAsXml();

      String artifactType = MigrationXmlUtils.getArtifactSdmName(metaAsXml);
      if (isCustomTool(artifactType)) {
         String path = MigrationXmlUtils.getSourcePath(metaAsXml);
         // The removal is queued using the tool's path and UUID read from its own meta, not
         // applied to the input directly.
         scheduleArtifactRemoval(queue, path, MigrationXmlUtils.getArtifactUuid(metaAsXml));

         log.warn("Custom tools cannot be migrated automatically. " +
                  "Please migrate the tool " + path + " manually.");
      }
   }
}
