/*
 * Runs the general migration through the image tool on a copy of the sample image and checks the
 * files it rewrites: image.properties and both registry configuration files. A second test builds
 * its own task queue around a property file task to show how chained line transformers combine. A
 * third checks that a missing image directory stops the tool with an error that names the path.
 */
package com.hp.systinet.soa.platform.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.systinet.lang.Pair;
import com.hp.systinet.soa.platform.SampleImage;
import com.hp.systinet.soa.platform.migration.l10n.L10nMigration;
import com.hp.systinet.soa.platform.migration.queue.SequentialTaskQueue;
import com.hp.systinet.soa.platform.migration.resolvers.EnumeratingInputResolver;
import com.hp.systinet.soa.platform.migration.tasks.PropertyFileTransformMigrateTask;
import com.hp.systinet.soa.platform.migration.tasks.PropertyFileTransformMigrateTask.PropertyFileLineTransformer;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.xmlbeans.XmlObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The general migration, run by the image tool with the project's context on a copy of the sample
 * image.
 */
public class GeneralMigrationTest {

    /**
     * XPath that selects the entity elements of the WS policy artifact type in a registry
     * configuration.
     */
    private static final String WS_POLICY = "//entity[@type = 'urn:com:systinet:soa:model:artifacts:soa:policy:wsPolicy']";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void updatesVersionAndRegistryConfiguration() throws Exception {
        // Each test works on its own scratch copy, so the files in target/sample-image are never
        // changed.
        File image = SampleImage.copy(tmp);

        // the exit status also covers the platform migration and the validation, tested elsewhere
        SampleImage.migrate(image.getPath());

        // The version goes from 3.20 to 4.00, and the old value is kept under migratedFrom.
        Properties props = new Properties();
        FileInputStream in = new FileInputStream(new File(image, "image.properties"));
        props.load(in);
        in.close();
        assertEquals("4.00", props.getProperty("version"));
        assertEquals("3.20", props.getProperty("migratedFrom"));

        // Both copies of the registry configuration must get the same rewrite; the file path is
        // used as the assertion message to show which one failed.
        for (String conf : new String[] {"dist/conf/registryconf.xml", "platform/conf/registryconf.xml"}) {
            XmlObject xml = XmlObject.Factory.parse(new File(image, conf));
            // No tModelKeyV2 attribute may remain anywhere in the file.
            assertEquals(conf, 0, xml.selectPath("//@tModelKeyV2").length);
            XmlObject[] mapProperties = xml.selectPath(WS_POLICY + "/mapProperty");
            // The policy entity ends with three map properties, and the new version one comes
            // third, after description.
            assertEquals(conf, 3, mapProperties.length);
            assertEquals(conf, "description", attribute(mapProperties[1], "name"));
            assertEquals(conf, "version", attribute(mapProperties[2], "name"));
            assertEquals(conf, 1, xml.selectPath(WS_POLICY + "/mapProperty[@name = 'version']"
                    + "/keyedReference[@tModelKey = 'uddi:systinet.com:soa:model:taxonomies:version']").length);
            // other entities get no version
            assertEquals(conf, 1, xml.selectPath("//entity/mapProperty[@name = 'version']").length);
        }
    }

    /**
     * Two transformers run one after the other on image.properties: the first renames version to
     * oldVersion and adds added=1, the second drops both keys. None of the three keys survives,
     * which shows that the second transformer sees the first one's output, including the added
     * line.
     */
    @Test
    public void laterTransformerUndoesEarlierRenameAndAddition() throws Exception {
        File image = SampleImage.copy(tmp);
        PropertyFileLineTransformer renameAndAdd = new PropertyFileLineTransformer() {
            public Pair<String, String> onPropertyLine(Pair<String, String> in) {
                return in.getFirst().equals("version") ? new Pair<String, String>("oldVersion", in.getSecond()) : in;
            }

            public List<Pair<String, String>> newProperties() {
                return Arrays.asList(new Pair<String, String>("added", "1"));
            }
        };
        // Removing works by returning null from onPropertyLine; all other lines are returned
        // unchanged.
        PropertyFileLineTransformer remove = new PropertyFileTransformMigrateTask.PropertyFileLineTransformerAbstract() {
            public Pair<String, String> onPropertyLine(Pair<String, String> in) {
                return in.getFirst().equals("oldVersion") || in.getFirst().equals("added") ? null : in;
            }
        };
        ClassPathXmlApplicationContext ctx = SampleImage.context();
        try {
            ArchiveFileFactory factory = ctx.getBean(ArchiveFileFactory.class);
            // The factory has to know the image root before it creates the archive files used by
            // the queue and the resolver.
            factory.setImageRoot(image);
            SequentialTaskQueue queue = new SequentialTaskQueue(factory.create("platform"));
            queue.addTask(new PropertyFileTransformMigrateTask(new TaskDescription(new L10nMigration("task.update.version")),
                    Arrays.asList(renameAndAdd, remove), new EnumeratingInputResolver(factory.create("image.properties"))));
            // process() returns true when the queued task succeeded. The factory is disposed
            // before the context closes, and the context is closed in finally even if an assertion
            // fails.
            assertTrue(queue.process());
            factory.dispose();
        } finally {
            ctx.close();
        }

        Properties props = new Properties();
        FileInputStream in = new FileInputStream(new File(image, "image.properties"));
        props.load(in);
        in.close();
        assertFalse(props.containsKey("version") || props.containsKey("oldVersion") || props.containsKey("added"));
    }

    @Test
    public void missingImageDirectoryFails() {
        // A path under the temporary root that is never created.
        File missing = new File(tmp.getRoot(), "no-image");

        SampleImage.Run run = SampleImage.migrate(missing.getPath());

        // The tool must report the failure through a non-zero exit and an error naming the
        // absolute path, and it must not create the directory itself.
        assertTrue(run.exit != 0);
        assertTrue(run.err, run.err.contains(missing.getAbsolutePath()) && run.err.contains("does not exist"));
        assertFalse(missing.exists());
    }

    /**
     * Reads an attribute through the element's DOM node.
     */
    private static String attribute(XmlObject element, String name) {
        return element.getDomNode().getAttributes().getNamedItem(name).getNodeValue();
    }
}
