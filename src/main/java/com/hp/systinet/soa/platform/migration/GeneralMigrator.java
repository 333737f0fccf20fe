/*
 * Runs on every image and applies two fixed updates through a sequential task queue rooted at the
 * archive's "platform" directory. One rewrites the version in image.properties and records the
 * previous value. The other transforms the registry configuration XML. The archive file factory is
 * pointed at the image root first and disposed afterwards whatever the outcome, so its cache and
 * index registry are cleared before the next image.
 */
package com.hp.systinet.soa.platform.migration;

import com.hp.systinet.lang.Pair;
import com.hp.systinet.soa.platform.migration.l10n.L10nMigration;
import com.hp.systinet.soa.platform.migration.queue.MigrateTaskQueue;
import com.hp.systinet.soa.platform.migration.queue.SequentialTaskQueue;
import com.hp.systinet.soa.platform.migration.resolvers.EnumeratingInputResolver;
import com.hp.systinet.soa.platform.migration.tasks.PropertyFileTransformMigrateTask;
import com.hp.systinet.soa.platform.migration.tasks.XmlTransformMigrateTask;
import com.hp.systinet.soa.tools.image.Migrate;
import com.hp.systinet.soa.tools.image.migration.MigratorAbstract;
import com.hp.systinet.xmltransform.TransformRuleXmlInsert;
import com.hp.systinet.xmltransform.TransformRuleXmlRemove;
import com.hp.systinet.xmltransform.XmlInstanceTransformRule;
import com.hp.systinet.xmltransform.XmlValueProvider;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;

/**
 * Class responsible for performing basic changes like updating the image
 * version.
 * 
 */
public class GeneralMigrator extends MigratorAbstract {
    private ArchiveFileFactory archiveFileFactory;

    @Override
    public boolean isInterested(File imageRootDir) {
        // always interested
        return true;
    }

    @Override
    public void init(Migrate.Options options) {
    }

    public void setArchiveFileFactory(ArchiveFileFactory archiveFileFactory) {
        this.archiveFileFactory = archiveFileFactory;
    }

    @Override
    public boolean migrate(File imageRootDir) {
        archiveFileFactory.setImageRoot(imageRootDir);

        // ArchiveFile adds the leading slash, so "platform" becomes "/platform".
        MigrateTaskQueue taskQueue = new SequentialTaskQueue(archiveFileFactory.create("platform"));

        taskQueue.addTask(createMainPropertyFileMigrateTask(archiveFileFactory.create("image.properties")));
        // One task covers both registryconf.xml copies, the one under dist/conf and the one under
        // platform/conf.
        taskQueue.addTask(createRegistryConfMigrateTask(archiveFileFactory.create("dist/conf/registryconf.xml"), archiveFileFactory.create("platform/conf/registryconf.xml")));

        boolean success;
        try {
            success = taskQueue.process();
        } finally {
            // Runs even when a task throws, so the factory's cache and index registry are always
            // released.
            archiveFileFactory.dispose();
        }

        // False when a task failed; the queue logs each failure.
        return success;
    }

    private MigrateTask createMainPropertyFileMigrateTask(final ArchiveFile imageProperties) {

        return new PropertyFileTransformMigrateTask(new TaskDescription(new L10nMigration("task.update.version")), new PropertyFileTransformMigrateTask.PropertyFileLineTransformerAbstract() {
            // Stays "unknown" until a version line is seen, so newProperties reports "unknown" for
            // a file that has none.
            private String oldVersion = "unknown";

            @Override
            public Pair<String, String> onPropertyLine(Pair<String, String> input) {
                // Only the "version" key is changed; every other line is returned as it came in.
                if (input.getFirst().equals("version")) {
                    oldVersion = input.getSecond();
                    input.setSecond("4.00");
                }
                return input;
            }

            @Override
            public List<Pair<String, String>> newProperties() {
                // Adds migratedFrom holding whatever value was recorded by the time this is
                // called.
                return Arrays.asList(new Pair<String, String>("migratedFrom", oldVersion));
            }

        }, new EnumeratingInputResolver(imageProperties));
    }

    protected MigrateTask createRegistryConfMigrateTask(ArchiveFile... registryConfs) {
        // Removes every tModelKeyV2 attribute anywhere in the document.
        final XmlInstanceTransformRule v2KeyRemove = new TransformRuleXmlRemove("//@tModelKeyV2");
        // Inserts a version mapping after the last mapProperty of the wsPolicy entity. The rules
        // run in list order, so the removal comes first.
        final XmlInstanceTransformRule versionPropertyMapping = new TransformRuleXmlInsert(
            "//entity[@type = 'urn:com:systinet:soa:model:artifacts:soa:policy:wsPolicy']/mapProperty[last()]",
            new XmlValueProvider() {
                private XmlObject value;

                XmlObject getValue() {
                    // The fragment is parsed once, and the same XmlObject is returned for every
                    // context.
                    if (value == null) {
                        try {
                            value = XmlObject
                                .Factory
                                .parse("<mapProperty name='version' type='text' multiple='false' direction='both'><keyedReference tModelKey='uddi:systinet.com:soa:model:taxonomies:version' keyName='Version'/></mapProperty>");
                        } catch (XmlException e) {
                            throw new RuntimeException("embedded XML MUST be valid, FIXME");
                        }
                    }
                    return value;
                }

                public XmlObject getXmlValue(XmlObject context) {
                    return getValue();
                }

            }, TransformRuleXmlInsert.XmlPosition.AFTER);

        LinkedList<XmlInstanceTransformRule> lst = new LinkedList<XmlInstanceTransformRule>();
        Collections.addAll(lst, new XmlInstanceTransformRule[] { v2KeyRemove, versionPropertyMapping });

        // Both files are enumerated as inputs for this one task.
        return new XmlTransformMigrateTask(new TaskDescription(new L10nMigration("task.registry.conf")), lst, new EnumeratingInputResolver(registryConfs));
    }

}
