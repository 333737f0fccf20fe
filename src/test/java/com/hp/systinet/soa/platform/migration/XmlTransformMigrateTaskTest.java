/*
 * Tests transform rules by running XmlTransformMigrateTask on a SequentialTaskQueue built over the
 * "platform" archive of the ArchiveFileFactory and then reading the person meta document back from
 * disk. Each test gets a fresh image copy and Spring context. The factory bean needs setImageRoot
 * before any use and dispose afterwards. The two index-registry tests check results only after
 * dispose, either by reopening the image or by reading the files, so they depend on changes having
 * reached disk by then.
 */
package com.hp.systinet.soa.platform.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.hp.systinet.soa.platform.SampleImage;
import com.hp.systinet.soa.platform.migration.index.RelationKey;
import com.hp.systinet.soa.platform.migration.l10n.L10nMigration;
import com.hp.systinet.soa.platform.migration.queue.MigrateTaskQueue;
import com.hp.systinet.soa.platform.migration.queue.SequentialTaskQueue;
import com.hp.systinet.soa.platform.migration.resolvers.ArtifactTypeResolver;
import com.hp.systinet.soa.platform.migration.tasks.XmlTransformMigrateTask;
import com.hp.systinet.soa.platform.model.ModelSupport;
import com.hp.systinet.xmltransform.TransformRuleXmlInsert;
import com.hp.systinet.xmltransform.TransformRuleXmlRemove;
import com.hp.systinet.xmltransform.XmlInstanceTransformRule;
import com.hp.systinet.xmltransform.XmlUtils;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.apache.xmlbeans.XmlObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Transform rules applied to the meta document of the sample person artifact, through the archive
 * file factory, the index registry and the sequential queue of the project's context; and the index
 * registry itself on the sample image.
 */
public class XmlTransformMigrateTaskTest {

    /**
     * Selects every child of the descriptor in a meta document. Rules append a step such as
     * /p:email, and the declarations travel in the same string because both the rules and
     * selectPath take it whole.
     */
    private static final String PERSON = "declare namespace r='http://systinet.com/2005/05/repository'; "
            + "declare namespace g='http://systinet.com/2005/05/soa/model/propertyGroup'; "
            + "declare namespace p='http://systinet.com/2005/05/soa/model/property'; "
            + "/r:meta/r:extensions/r:descriptor/*";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File image;

    private ClassPathXmlApplicationContext ctx;

    /**
     * A new copy and context for each test, so the factory bean starts without state; tearDown
     * closes the context.
     */
    @Before
    public void setUp() throws Exception {
        image = SampleImage.copy(tmp);
        ctx = SampleImage.context();
    }

    @After
    public void tearDown() {
        ctx.close();
    }

    @Test
    public void removesOneElementAndInsertsAnother() throws Exception {
        // The remove rule matches the email element, and the insert rule places a descriptionGroup
        // right after nameGroup.
        TransformRuleXmlRemove remove = new TransformRuleXmlRemove(PERSON + "/p:email");
        TransformRuleXmlInsert insert = new TransformRuleXmlInsert(PERSON + "/g:nameGroup",
                XmlUtils.xmlFragment("<g:descriptionGroup xmlns:g='http://systinet.com/2005/05/soa/model/propertyGroup'"
                        + " xmlns:p='http://systinet.com/2005/05/soa/model/property'><p:description>Sample contact</p:description></g:descriptionGroup>"),
                TransformRuleXmlInsert.XmlPosition.AFTER);

        XmlObject meta = migrate(remove, insert);

        assertEquals(0, meta.selectPath(PERSON + "/p:email").length);
        XmlObject[] children = meta.selectPath(PERSON + "/*");
        // Three children: the two left after removing email plus the inserted group, which sits at
        // index 1, directly after nameGroup.
        assertEquals(3, children.length);
        assertEquals("descriptionGroup", children[1].getDomNode().getLocalName());
        assertEquals("Sample contact", XmlUtils.getTextValue(meta.selectPath(PERSON + "/g:descriptionGroup/p:description")[0]));
    }

    @Test
    public void unlessConditionLeavesMatchAlone() throws Exception {
        // every child of the descriptor matches; only those without children are removed
        TransformRuleXmlRemove remove = new TransformRuleXmlRemove(PERSON + "/*");
        // The condition is evaluated against each match: the groups have children and stay, while
        // email has none and is removed.
        remove.setUnlessCondition("child::*");

        XmlObject meta = migrate(remove);

        assertEquals(0, meta.selectPath(PERSON + "/p:email").length);
        // The kept groups come through with their content intact.
        assertEquals("John Smith", XmlUtils.getTextValue(meta.selectPath(PERSON + "/g:nameGroup/p:name")[0]));
        assertEquals(1, meta.selectPath(PERSON + "/g:artifactTypeGroup/p:artifactType").length);
    }

    @Test
    public void headMetaOpensItsCollectionFromATemplateNotYetRead() throws Exception {
        ArchiveFileFactory factory = ctx.getBean(ArchiveFileFactory.class);
        factory.setImageRoot(image);
        XmlObject jsmith = XmlObject.Factory.parse(new File(image, "platform/collections/meta/collections/people/documents/xml/exp000101"));
        // The contacts collection has not been read before this call, so creating the meta must
        // open that collection on its own.
        factory.getIndexRegistry().createArtifactMeta(jsmith, "jsmith", "contacts", "people", (String) null, 0);
        factory.dispose();

        // A second cycle reads from disk again, so finding /contacts/jsmith shows the meta was
        // written by dispose.
        factory.setImageRoot(image);
        assertNotNull(factory.getIndexRegistry().getArtifactMeta("/contacts/jsmith"));
        factory.dispose();
    }

    @Test
    public void relationNotYetReadIsRemoved() throws Exception {
        ArchiveFileFactory factory = ctx.getBean(ArchiveFileFactory.class);
        factory.setImageRoot(image);
        // Removes a relation from a collection that has not been read yet; after dispose both its
        // file exp000540 and its index entry must be gone.
        factory.getIndexRegistry().removeRelationshipFile(new RelationKey("/tasks/birtToolTask", "/hpsoaBirtReports/salesReport", "tool", null, 0));
        factory.dispose();

        File relations = new File(image, "platform/collections/meta/collections/relations");
        assertFalse(new File(relations, "documents/xml/exp000540").exists());
        // Checks the raw index text, so any leftover mention of the name fails the test.
        assertFalse(FileUtils.readFileToString(new File(relations, "document.names.properties"), "UTF-8").contains("exp000540"));
    }

    /**
     * Runs one task with the rules on the person artifacts of the image and returns the meta
     * document of /people/jsmith as read back from disk.
     */
    private XmlObject migrate(XmlInstanceTransformRule... rules) throws Exception {
        // The meta file is found before the task runs, and the factory is disposed before the file
        // is parsed again, so the result is what reached disk.
        ArchiveFileFactory factory = ctx.getBean(ArchiveFileFactory.class);
        factory.setImageRoot(image);
        File meta = factory.getIndexRegistry().getArtifactMeta("/people/jsmith").getFile();

        MigrateTaskQueue queue = new SequentialTaskQueue(factory.create("platform"));
        ModelSupport model = ctx.getBean("pl-migration.newModelSupport", ModelSupport.class);
        // ArtifactTypeResolver limits the task to personArtifact documents; the L10nMigration only
        // describes the task.
        queue.addTask(new XmlTransformMigrateTask(new TaskDescription(new L10nMigration("task.transform.property", "email")),
                Arrays.asList(rules), new ArtifactTypeResolver(model, "personArtifact")));
        // process returns true only when the queue finished without failure.
        assertTrue(queue.process());
        factory.dispose();

        return XmlObject.Factory.parse(meta);
    }
}
