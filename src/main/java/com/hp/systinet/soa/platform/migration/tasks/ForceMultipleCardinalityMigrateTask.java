/*
 * Converts a single-valued property into its property-group form inside artifact metas. For one
 * artifact SDM name and property name, it looks for the property directly under the artifact's
 * descriptor element. When exactly one is found, it makes sure a "<propName>Group" element exists,
 * copies the property into that group and removes the original. The changes are applied to the
 * parsed instance here rather than queued, and the file is then marked dirty.
 */
package com.hp.systinet.soa.platform.migration.tasks;

import com.hp.systinet.soa.platform.migration.ArchiveFile;
import com.hp.systinet.soa.platform.migration.InputResolver;
import com.hp.systinet.soa.platform.migration.TaskDescription;
import com.hp.systinet.soa.platform.migration.impl.MigrationXmlUtils;
import com.hp.systinet.soa.platform.migration.impl.XPath;
import com.hp.systinet.soa.platform.migration.queue.MigrateTaskQueue;
import com.hp.systinet.soa.tools.image.LogSupport;
import com.hp.systinet.xmltransform.TransformRuleXmlInsert;
import com.hp.systinet.xmltransform.TransformRuleXmlRemove;
import com.hp.systinet.xmltransform.XmlUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlObject;

/**
 * Forces property to be transformed to property group.
 */
public class ForceMultipleCardinalityMigrateTask extends MigrateTaskBase {
   private static final Log log = LogFactory.getLog(ForceMultipleCardinalityMigrateTask.class);

   private String artifactSdmName;
   private String propName;

   public ForceMultipleCardinalityMigrateTask(TaskDescription taskDescription, String artifactSdmName, String propName, InputResolver inputResolver) {
      super(taskDescription, inputResolver);
      this.artifactSdmName = artifactSdmName;
      this.propName = propName;
   }

   public void execute(ArchiveFile input, MigrateTaskQueue queue) {
      XmlObject instance = input.parseAsXml();

      XPath desc = new XPath("http://systinet.com/2005/05/repository", "meta",
            "extensions", "descriptor").add("http://systinet.com/2005/05/soa/model/artifact", artifactSdmName);
      // Path of the property placed directly under the artifact element, for example
      // descriptor/artifact/foo for propName "foo".
      XPath prop = desc.add("http://systinet.com/2005/05/soa/model/property", propName);

      XmlObject[] objs = prop.from(instance);
      // Only exactly one match is converted. Zero matches, meaning the property is absent or
      // already grouped, and several matches are both left as they are.
      if (objs.length == 1) {
         LogSupport.debug(log, "Found " + propName + " element, " +
               "wrapping/moving into group element");

         TransformRuleXmlInsert insertGroup =
               new TransformRuleXmlInsert(desc.toString(),
                     MigrationXmlUtils.groupFragment(propName),
                     TransformRuleXmlInsert.XmlPosition.INSIDE);

         // Skips creating the group when one already exists, so an existing group is not
         // duplicated.
         insertGroup.setUnlessCondition(new XPath("http://systinet.com/2005/05/soa/model/propertyGroup",
               propName + "Group").toString());
         insertGroup.execute(instance);

         // The copied content comes from objs[0], which was captured before the removal below.
         TransformRuleXmlInsert insert =
               new TransformRuleXmlInsert(desc.add("http://systinet.com/2005/05/soa/model/propertyGroup",
                     propName + "Group").toString(),
                     XmlUtils.valueOf(objs[0]),
                     TransformRuleXmlInsert.XmlPosition.INSIDE);

         insert.setUnlessCondition(new XPath("http://systinet.com/2005/05/soa/model/propertyGroup",
               propName + "Group").toString());
         insert.execute(instance);

         //remove single element
         TransformRuleXmlRemove removeElem = new TransformRuleXmlRemove(prop.toString());
         // Runs after the copy so that the value is not lost. prop addresses the element directly
         // under the artifact, not the copy now inside the group.
         removeElem.execute(instance);

         input.setDirty(true);
      }
   }
}
