/*
 * Adds an r:uuid element after the target path of a relationship document. The uuid is taken, in
 * order, from the index registry, then from a bundled properties file mapping paths to uuids, and
 * otherwise is newly generated. The properties file is loaded lazily on first use and then cached
 * per task instance.
 */
package com.hp.systinet.soa.platform.migration.tasks;

import com.hp.systinet.repository.util.PropertiesUtil;
import com.hp.systinet.soa.platform.migration.ArchiveFile;
import com.hp.systinet.soa.platform.migration.InputResolver;
import com.hp.systinet.soa.platform.migration.TaskDescription;
import com.hp.systinet.soa.platform.migration.impl.XPath;
import com.hp.systinet.soa.platform.migration.queue.MigrateTaskQueue;
import com.hp.systinet.xmltransform.TransformRuleXmlInsert;
import com.hp.systinet.xmltransform.XmlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.xmlbeans.XmlObject;

/**
 * MigrateTaskBase implementation for extending relationships with target.uuid
 * <p>
 * The uuid of the target is taken from the index registry. If it is not found there, a uuid
 * defined in a .properties file for the target path is used. If no uuid can be found, we
 * generate the relationship with a brand new uuid.
 */
public class TargetUuidMigrateTask extends MigrateTaskBase {

    /**
     * Classpath resource whose keys are target paths and whose values are uuids.
     */
    final static String propertiesClasspathLocation = "/com/hp/systinet/soa/platform/migration/bootstrapPathToUuidMapping.properties";

    private Properties bootstrapPathToUuidMapping;


    /**
     * Loads the mapping on first call and returns the same Properties object afterwards; it is
     * only loaded when some target is missing from the index.
     */
    public Properties getBootstrapPathToUuidMapping() {
        if (bootstrapPathToUuidMapping == null) {
            InputStream inStream = TargetUuidMigrateTask.class.getResourceAsStream(propertiesClasspathLocation);
            bootstrapPathToUuidMapping = new Properties();
            try {
                bootstrapPathToUuidMapping.load(inStream);
            }
            catch (IOException e) {
                // A read failure becomes an unchecked exception naming the resource location.
                throw new IllegalStateException("unable to parse properties from classpath:" + propertiesClasspathLocation, e);
            }
            finally {
                IOUtils.closeQuietly(inStream);
            }
        }
        return bootstrapPathToUuidMapping;
    }


    public TargetUuidMigrateTask(TaskDescription taskDescription, InputResolver inputResolver) {
        super(taskDescription, inputResolver);
    }

    public void execute(ArchiveFile input, MigrateTaskQueue queue) {
        XmlObject instance = input.parseAsXml();
        // Takes the first relationship target path; the element must exist.
        String targetPath = XmlUtils.getTextValue(
            instance.selectPath(new XPath("http://systinet.com/2005/05/repository", "relationship", "target", "path").toString())[0]);
        String uuid = input.getIndexRegistry().getArtifactUuid(targetPath);
        if (uuid == null) {
            String mappedUuid = getBootstrapPathToUuidMapping().getProperty(targetPath);
            if (mappedUuid != null) {
                uuid = mappedUuid;
            } else {
                // Last resort: a fresh uuid, so the same unresolved path gets a different uuid in
                // each file.
                uuid = PropertiesUtil.newUuid().toString();
            }
        }
        // Inserts the uuid as a sibling right after r:path inside the target.
        new TransformRuleXmlInsert(new XPath("http://systinet.com/2005/05/repository", "relationship", "target", "path").toString(),
            XmlUtils.xmlTextElement("http://systinet.com/2005/05/repository", "r", "uuid", uuid),
            TransformRuleXmlInsert.XmlPosition.AFTER).execute(instance);
        input.setDirty(true);
    }

}
