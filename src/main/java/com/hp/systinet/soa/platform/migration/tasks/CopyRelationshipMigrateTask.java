/*
 * Copies an existing relationship file in a migration archive as a new relationship whose type is
 * the configured SDM property name. It then queues an update of the source artifact's meta so that
 * its descriptor lists the new relation. execute reads the source path and revision, the target
 * path and revisionTo, and the useType from the relation XML, and inspects the source artifact's
 * meta through the archive's index registry. It stops early when the descriptor is missing, when
 * an if or unless condition rejects it, when the target property already exists, or when a
 * relation with the same key is already registered. The descriptor change is not made here: it
 * goes onto the queue as an XmlTransformMigrateTask.
 */
package com.hp.systinet.soa.platform.migration.tasks;

import com.hp.systinet.platform.migration.model.xmlbeans.TCopyPropertyToPropertyBean;
import com.hp.systinet.soa.platform.migration.ArchiveFile;
import com.hp.systinet.soa.platform.migration.InputResolver;
import com.hp.systinet.soa.platform.migration.TaskDescription;
import com.hp.systinet.soa.platform.migration.impl.MigrationXmlUtils;
import com.hp.systinet.soa.platform.migration.impl.XPath;
import com.hp.systinet.soa.platform.migration.index.IndexRegistry;
import com.hp.systinet.soa.platform.migration.index.RelationKey;
import com.hp.systinet.soa.platform.migration.l10n.L10nMigration;
import com.hp.systinet.soa.platform.migration.queue.MigrateTaskQueue;
import com.hp.systinet.soa.platform.migration.resolvers.ArtifactInstanceResolver;
import com.hp.systinet.soa.platform.model.ModelSupport;
import com.hp.systinet.soa.tools.image.LogSupport;
import com.hp.systinet.xmltransform.TransformRuleXmlInsert;
import com.hp.systinet.xmltransform.TransformRuleXmlSubstitute;
import com.hp.systinet.xmltransform.XmlInstanceTransformRule;
import com.hp.systinet.xmltransform.XmlUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlObject;

public class CopyRelationshipMigrateTask extends MigrateTaskBase {
   private static final Log log = LogFactory.getLog(CopyRelationshipMigrateTask.class);
   /**
    * Supplies the optional if and unless XPath conditions and the SDM name. That name is used as
    * the new relation type, the property name and, with a "Group" suffix, the property group name.
    */
   private TCopyPropertyToPropertyBean copied;
   /**
    * Model of the target version, used only to look up whether the copied property is multiple for
    * the source artifact type.
    */
   private ModelSupport newModelSupport;

   public CopyRelationshipMigrateTask(TaskDescription desc, ModelSupport newModelSupport, TCopyPropertyToPropertyBean copied,
         InputResolver inputResolver) {
      super(desc, inputResolver);
      this.newModelSupport = newModelSupport;
      this.copied = copied;
   }

   /**
    * Copies a relationship file under a new relation type and schedules
    * the update of the source artifact meta.
    */
   public void execute(ArchiveFile input, MigrateTaskQueue queue) {
      XmlObject instance = input.parseAsXml(); //parsed relation.xml
      IndexRegistry indexRegistry = input.getIndexRegistry();

      //get source path, revision, target path, useType

      String sourcePath =
            XmlUtils.getTextValue(instance.selectPath(
                  new XPath("http://systinet.com/2005/05/repository", "relationship", "source", "path").toString()
            )[0]);
      // Each required field is read as the first match of selectPath. A missing element fails with
      // an index error, and a non-numeric revision fails in Integer.valueOf. sourceRev later
      // becomes the lowest revision the queued meta update applies to.
      int sourceRev = Integer.valueOf(
            XmlUtils.getTextValue(instance.selectPath(
                  new XPath("http://systinet.com/2005/05/repository", "relationship", "source", "revision").toString()
            )[0])
      );

      String targetPath =
            XmlUtils.getTextValue(instance.selectPath(
                  new XPath("http://systinet.com/2005/05/repository", "relationship", "target", "path").toString()
            )[0]);
      // revisionTo is one part of the RelationKey used for the duplicate check below.
      int targetRevTo = Integer.valueOf(
            XmlUtils.getTextValue(instance.selectPath(
                  new XPath("http://systinet.com/2005/05/repository", "relationship", "target", "revisionTo").toString()
            )[0])
      );

      // Unlike the fields above, useType is read through the overload that also takes a third
      // value, here null, instead of indexing selectPath results.
      String useType =
            XmlUtils.getTextValue(new XPath("http://systinet.com/2005/05/repository", "relationship", "useType").toString(),
                  instance, null);

      String sourceType = indexRegistry.getArtifactType(sourcePath);

      //get meta file, check if condition met (if attribute). If not, skip copying

      ArchiveFile sourceMetaFile = indexRegistry.getArtifactMeta(sourcePath);
      XmlObject sourceMeta = sourceMetaFile.parseAsXml();

      // Matches any child element of meta/extensions/descriptor. The if, unless and existence
      // checks all run against the first such child, and singleFrom yields null when there is
      // none.
      XPath descPath = new XPath("http://systinet.com/2005/05/repository", "meta", "extensions", "descriptor").addNq("child::*");
      XmlObject context = descPath.singleFrom(sourceMeta);

      if (context == null) {
         LogSupport.debug(log, "not copying: descriptor not found");
         return;
      }

      String condIf = copied.getIf();

      if (condIf != null) {
         // The if expression is resolved with the namespace declarations of the copied bean, so
         // prefixes in the condition work. It is evaluated against the descriptor child, and the
         // copy goes ahead only if at least one node matches.
         XmlObject[] conditional = new XPath().usingNamespacesOf(copied).addNq(condIf).from(context);
         if (conditional.length == 0) {
            LogSupport.debug(log, "not copying: if condition [" + condIf + "] not met");
            return;
         }
      }

      String condUnless = copied.getUnless();

      if (condUnless != null) {
         // The inverse check: any match of the unless expression cancels the copy.
         XmlObject[] conditional = new XPath().usingNamespacesOf(copied).addNq(condUnless).from(context);
         if (conditional.length > 0) {
            LogSupport.debug(log, "not copying: unless condition [" + condUnless + "] not met");
            return;
         }
      }

      // Decides where the new property element goes. For a multiple property it goes inside a
      // "<name>Group" element, otherwise directly in the descriptor child.
      boolean multipleTarget =
            newModelSupport.getPropertyDescriptor(sourceType, copied.getSdmName()).getPropertyCardinality()
                  .isMultiple();

      //copied prop is multiple
      //(1) there is no prop group -> create group, add prop
      //(2) there is prop group - add prop
      //single
      //(1) there is no prop -> create prop
      //(2) there is prop -> not OK

      XPath tPath =
            multipleTarget ? descPath.add("http://systinet.com/2005/05/soa/model/propertyGroup", copied.getSdmName() + "Group")
                  : descPath;

      if (tPath.add("http://systinet.com/2005/05/soa/model/property", copied.getSdmName()).from(sourceMeta).length > 0) {
         LogSupport.debug(log, "not copying: target already exists");
         return;
      }
      // Two relations are treated as the same when source, target, new type, useType and target
      // revisionTo are all equal.
      RelationKey key =
            new RelationKey(sourcePath, targetPath, copied.getSdmName(), useType, targetRevTo);

      //if relation file already exists - do not create new one
      if (indexRegistry.getRelationshipFile(key, false) != null) {
         LogSupport.debug(log, "not copying: relation already exists");
         return;
      }

      //create copy of file, substitute its type, put it as new relation to registry 

      XmlObject copy = instance.copy();

      // Rewrites the relationship/type element of the copy to the new type. The original instance,
      // already parsed from the input, keeps its old type.
      TransformRuleXmlSubstitute subst =
            new TransformRuleXmlSubstitute(new XPath("http://systinet.com/2005/05/repository", "relationship", "type").toString(),
                  MigrationXmlUtils.relationTypeFragment(copied.getSdmName()));
      subst.execute(copy);

      // The registry now holds the new relation, so later runs with the same key stop at the
      // duplicate check above.
      indexRegistry.createRelationshipFile(copy);

      //insert to source meta
      //if multiple
      //<desc><propetyGroup name="name"><property name="name">
      //else
      //<desc><property name="name">

      List<XmlInstanceTransformRule> list = new ArrayList<XmlInstanceTransformRule>();

      if (multipleTarget) {
         // The group element is inserted only when the descriptor does not already contain one, so
         // several relations copied into one group share a single group element.
         TransformRuleXmlInsert insertGroup =
               new TransformRuleXmlInsert(descPath.toString(),
                     MigrationXmlUtils.groupFragment(copied.getSdmName()),
                     TransformRuleXmlInsert.XmlPosition.INSIDE);

         insertGroup.setUnlessCondition(new XPath("http://systinet.com/2005/05/soa/model/propertyGroup",
               copied.getSdmName() + "Group").toString());
         list.add(insertGroup);
      }
      // The group rule is added to the list first, so the group exists by the time this insert
      // targets tPath inside it. For single properties, tPath is just the descriptor child.
      TransformRuleXmlInsert insertRelation =
            new TransformRuleXmlInsert(tPath.toString(),
                  MigrationXmlUtils.relationFragment(copied.getSdmName(), targetPath),
                  TransformRuleXmlInsert.XmlPosition.INSIDE);

      list.add(insertRelation);
      
      // The resolver spans sourceRev through Integer.MAX_VALUE, so the meta of the recorded source
      // revision and every later revision gets the new property.
      queue.addTask(new XmlTransformMigrateTask(subTask(
            new L10nMigration("task.update.artifact.relations")), list,
            new ArtifactInstanceResolver(sourcePath, sourceRev, Integer.MAX_VALUE)));

   }

}
