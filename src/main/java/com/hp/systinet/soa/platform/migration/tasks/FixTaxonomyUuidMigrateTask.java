/*
 * Restores bootstrap UUIDs on taxonomy artifacts. Each meta picked by the taxonomyArtifact type
 * resolver has its path looked up in a classpath properties file that maps paths to UUIDs. When
 * the file gives a different UUID, the meta's uuid element is replaced and the file is marked
 * dirty. The mapping is loaded once per task instance, on first use, and reused for every later
 * artifact.
 */
package com.hp.systinet.soa.platform.migration.tasks;

import com.hp.systinet.soa.platform.migration.ArchiveFile;
import com.hp.systinet.soa.platform.migration.TaskDescription;
import com.hp.systinet.soa.platform.migration.impl.XPath;
import com.hp.systinet.soa.platform.migration.queue.MigrateTaskQueue;
import com.hp.systinet.soa.platform.migration.resolvers.ArtifactTypeResolver;
import com.hp.systinet.soa.platform.model.ModelSupport;
import com.hp.systinet.xmltransform.TransformRuleXmlSubstitute;
import com.hp.systinet.xmltransform.XmlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.xmlbeans.XmlObject;

public class FixTaxonomyUuidMigrateTask extends MigrateTaskBase {
   /**
    * Absolute XPath to the meta uuid element, used both to read the current value and as the
    * substitution target.
    */
   final String metaUuidXPath = new XPath(
         "http://systinet.com/2005/05/repository", "meta", "uuid").toString();

   final String metaPathXPath = new XPath(
         "http://systinet.com/2005/05/repository", "meta", "path").toString();

   public FixTaxonomyUuidMigrateTask(TaskDescription taskDescription,
         ModelSupport modelSupport) {
      super(taskDescription, new ArtifactTypeResolver(modelSupport, "taxonomyArtifact", true, true));
   }

   static final String propertiesClasspathLocation = "/com/hp/systinet/soa/platform/migration/bootstrapPathToUuidMapping.properties";
   private Properties bootstrapPathToUuidMapping = null;

   public Properties getBootstrapPathToUuidMapping() {
      if (null == bootstrapPathToUuidMapping) {
         InputStream inStream = FixTaxonomyUuidMigrateTask.class.getResourceAsStream(propertiesClasspathLocation);

         bootstrapPathToUuidMapping = new Properties();
         try {
            bootstrapPathToUuidMapping.load(inStream);
         } catch (IOException e) {
            throw new IllegalStateException("unable to parse properties from classpath:" + propertiesClasspathLocation, e);
         } finally {
            // Closes the stream whether or not loading succeeded, swallowing any error from close.
            IOUtils.closeQuietly(inStream);
         }
      }
      return bootstrapPathToUuidMapping;
   }

   public void execute(ArchiveFile input, MigrateTaskQueue queue) {
      XmlObject instance = input.parseAsXml();
      // Both path and uuid must be present. A meta lacking either fails with an index error from
      // the [0] access.
      String path = XmlUtils.getTextValue(instance.selectPath(metaPathXPath)[0]);
      String uuid = XmlUtils.getTextValue(instance.selectPath(metaUuidXPath)[0]);
      Properties map = getBootstrapPathToUuidMapping();
      String bootstrapUuid = (String) map.get(path);
      // Paths absent from the mapping, and UUIDs that already match, leave the file untouched and
      // not dirty. For example, a taxonomy whose mapped UUID equals its current one is skipped.
      if (bootstrapUuid != null && !bootstrapUuid.equals(uuid)) {
         // The replacement element is built in the repository namespace with prefix "r" and the
         // mapped UUID as its text.
         new TransformRuleXmlSubstitute(
               metaUuidXPath,
               XmlUtils.xmlTextElement("http://systinet.com/2005/05/repository", "r", "uuid", bootstrapUuid)).
               execute(instance);
         input.setDirty(true);
      }
   }
}
