package com.hp.systinet.soa.platform.migration.tasks;

import com.hp.systinet.repository.sdm.desc.ArtifactDescriptor;
import com.hp.systinet.repository.sdm.desc.PropertyDescriptor;
import com.hp.systinet.repository.util.PropertiesUtil;
import com.hp.systinet.soa.platform.migration.ArchiveFile;
import com.hp.systinet.soa.platform.migration.InputResolver;
import com.hp.systinet.soa.platform.migration.TaskDescription;
import com.hp.systinet.soa.platform.migration.impl.XPath;
import com.hp.systinet.soa.platform.migration.index.RelationIndex;
import com.hp.systinet.soa.platform.migration.index.RelationKey;
import com.hp.systinet.soa.platform.migration.l10n.L10nMigration;
import com.hp.systinet.soa.platform.migration.queue.MigrateTaskQueue;
import com.hp.systinet.soa.platform.model.ModelSupport;
import com.hp.systinet.soa.tools.image.LogSupport;
import com.hp.systinet.xmltransform.TransformRuleTextValueTransform;
import com.hp.systinet.xmltransform.XmlUtils;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlObject;

/**
 * The purpose of this task is to fix relationship entries linking
 * collections which are not used any more. These dangling
 * entries have to be updated to point to relevant collection.
 *
 */
public class FixDanglingRelationMigrateTask extends MigrateTaskBase {
   private static final Log log = LogFactory.getLog(FixDanglingRelationMigrateTask.class);

   private ModelSupport newModelSupport;
   /**
    * Holds the collection names of every artifact type in the new model. It is filled once in the
    * constructor.
    */
   private Set<String> recognizedCollections;

   public FixDanglingRelationMigrateTask(TaskDescription taskDescription, ModelSupport newModelSupport, InputResolver inputResolver) {
      super(taskDescription, inputResolver);
      this.newModelSupport = newModelSupport;
      initCollections();
   }


   public void execute(ArchiveFile input, MigrateTaskQueue queue) {
      XmlObject instance = input.parseAsXml();
      RelationKey relation = RelationIndex.doExtractKey(instance);
      String targetPath = relation.getTargetPath();
      // This takes the first path segment, so "/oldCol/abc" gives "oldCol". The target path must
      // have a second "/" after the leading one.
      String colName = targetPath.substring(1, targetPath.indexOf("/", 1));
      // Only targets in collections unknown to the new model are handled.
      if (!recognizedCollections.contains(colName)) {

         //yes, we have potential dangling point
         //need to check the instance
         boolean targetDeleted = Boolean.TRUE.toString().equalsIgnoreCase(
               XmlUtils.getTextValue(
                     instance.selectPath(
                           new XPath("http://systinet.com/2005/05/repository", "relationship", "target", "deleted").toString()
                     )[0]
         ));

         // Only relations whose target is marked deleted are repaired. Targets that are not marked
         // deleted are logged as broken and left as they are.
         if (targetDeleted) {
            //this is probably fixable case, we can try to extract source type and relate to the source type
            LogSupport.warn(log, new L10nMigration("found.dangling.relation",
                  relation.getType(), relation.getTargetPath()));
            //ok, find source type, descriptor, look for the target collection and update relation to new collection
            String sourceType = input.getIndexRegistry().getArtifactType(relation.getSourcePath());
            PropertyDescriptor pdesc = newModelSupport.getPropertyDescriptor(sourceType, relation.getType());
            if (pdesc != null && !pdesc.getTargetArtifactDescriptors().isEmpty()) {
               //good, we have a relation to something
               ArtifactDescriptor desc = (ArtifactDescriptor) pdesc.getTargetArtifactDescriptors().get(0);

               String newCollection = newModelSupport.getCollectionName(desc.getSdmName());

               //update the instance - point the target path to the new collection
               String uuid = XmlUtils.getTextValue(
                     new XPath("http://systinet.com/2005/05/repository", "relationship", "target", "uuid").toString(), 
                     instance, PropertiesUtil.newUuid().toString());

               new TransformRuleTextValueTransform(
                 new XPath("http://systinet.com/2005/05/repository", "relationship", "target", "path").toString(),
                     ALL_PATTERN,
                     "/" + newCollection + "/" + uuid).execute(instance);
               // The instance is marked dirty only on this branch, so logged-only cases are not
               // rewritten.
               input.setDirty(true);
             } else {
               LogSupport.error(log, new L10nMigration("relation.target.failed",
                     relation.getTargetCollection(), input.getPathInArchive()));
            }
         } else {
            LogSupport.error(log, new L10nMigration("found.broken.relation",
                  relation.getTargetCollection(), input.getPathInArchive()));
         }
      }
   }

   private void initCollections() {
      recognizedCollections = new HashSet<String>();
      for (ArtifactDescriptor adesc : newModelSupport.enumerateArtifactDescriptors()) {
         recognizedCollections.add(newModelSupport.getCollectionName(
               adesc.getSdmName()));
      }
   }
}
