/*
 * Runs the platform migration once on a copy of the sample image, using a model-changes document
 * with no changes, and then checks on disk what the tasks that run before the model changes left
 * behind. The checks cover the copied SDM file, repaired and flattened revisions, dropped and
 * reopened relations, fixed property values, migrated policy reports, created job tools and tasks,
 * and the removed reports collection. The migrated image is shared by all read-only tests through
 * file, xml, text, select and index, which resolve paths against it, so no test may alter it.
 * Tests that need broken input make their own copy in the per-test scratch folder and pass it to
 * migrate, which builds and closes a fresh Spring context on each call.
 */
package com.hp.systinet.soa.platform.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.systinet.soa.platform.SampleImage;
import com.hp.systinet.soa.tools.image.Migrate;
import com.hp.systinet.soa.tools.image.migration.MigrationException;
import com.hp.systinet.xmltransform.XmlUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.xmlbeans.XmlObject;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The tasks that run before the model changes, through PlatformMigrator.migrate on scratch copies of
 * the sample image (with no model changes), checked on disk.
 */
public class PreBuiltTasksTest {

    /**
     * Prefix declarations put in front of every XPath, because XmlBeans selectPath takes namespace
     * declarations inline, ahead of the path. This lets the queries below use the r, g, p, pm,
     * xlink and xsi prefixes.
     */
    private static final String NS = "declare namespace r='http://systinet.com/2005/05/repository'; "
            + "declare namespace g='http://systinet.com/2005/05/soa/model/propertyGroup'; "
            + "declare namespace p='http://systinet.com/2005/05/soa/model/property'; "
            + "declare namespace pm='http://systinet.com/2005/10/soa/policy'; "
            + "declare namespace xlink='http://www.w3.org/1999/xlink'; "
            + "declare namespace xsi='http://www.w3.org/2001/XMLSchema-instance'; ";

    /**
     * Head meta documents of each collection live under this path; REV_META is the same layout
     * inside the revisions tree.
     */
    private static final String META = "platform/collections/meta/collections/";
    private static final String REV_META = "platform/collections/revisions/collections/meta/collections/";
    /**
     * A three-digit suffix is added to this to form the uuids that the migration is expected to
     * write into relation paths and job parameters, for example UUID_PREFIX + "416".
     */
    private static final String UUID_PREFIX = "c0a80004-0000-4000-8000-000000000";

    /**
     * Lives for the whole class and holds changes and the migrated image that every read-only test
     * shares.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A new folder for each test, for copies that a test breaks on purpose, so that they never
     * touch the shared image.
     */
    @Rule
    public TemporaryFolder scratch = new TemporaryFolder();

    /**
     * The empty changes document, passed through the "m" option on every migration; migrate needs
     * it, so it is written in migrateSampleImage before the first call.
     */
    private static File changes;

    /** The sample image after one migration. */
    private static File image;

    /**
     * The one migration behind all read-only tests; if migrate returns false, the assertion fails
     * and so does every test in the class.
     */
    @BeforeClass
    public static void migrateSampleImage() throws Exception {
        changes = tmp.newFile("modelChanges.xml");
        // A root element with no children applies no model changes, so only the tasks that run
        // before model changes touch the image.
        FileUtils.writeStringToFile(changes, "<modelChanges xmlns='http://systinet.com/2009/migration/modelChanges'/>", "UTF-8");
        image = SampleImage.copy(tmp);
        assertTrue(migrate(image));
    }

    @Test
    public void copiesSdmAndRepairsRevisions() throws Exception {
        // The expected content is the classpath resource that sits next to PlatformMigrator, and
        // the whole text must match.
        String runtime = IOUtils.toString(PlatformMigrator.class.getResourceAsStream("/sdm/sdm-runtime.xml"), "UTF-8");
        assertEquals(runtime, FileUtils.readFileToString(new File(image, "platform/conf/sdm.xml"), "UTF-8"));

        // a revision without head is gone, meta and data
        assertFalse(file(REV_META + "assertions/documents/xml/exp000419").exists());
        // The data copy of the revision goes too, and its index entry 1.retired.xml is gone from
        // the revisions index.
        assertFalse(file("platform/collections/revisions/collections/assertions/documents/xml/exp000419").exists());
        assertFalse(index(REV_META + "assertions").containsValue("1.retired.xml"));

        // revision 3 with revision 2 missing is flattened into revision 1
        XmlObject bac = xml(META + "bacServers/documents/xml/exp000421");
        assertEquals("1", text(bac, "r:meta/r:revision/r:number"));
        assertEquals("2008-01-15T09:00:00.000Z", text(bac, "r:meta/r:revision/r:timestamp"));
        // The later revision no longer has a document of its own in the revisions tree.
        assertFalse(file(REV_META + "bacServers/documents/xml/exp000422").exists());
    }

    @Test
    public void dropsDeletedRelationsAndOpensFixedOnes() throws Exception {
        // The old revision of this task no longer refers to the deleted tools/oldJob.
        assertEquals(0, xml(REV_META + "tasks/documents/xml/exp000412").selectPath(NS + "//p:tool[@xlink:href = 'tools/oldJob']").length);

        // Task hrefs are relative, with no leading '/', unlike the r:path values that relations
        // use.
        assertEquals("tools/reportJob", text(xml(META + "tasks/documents/xml/exp000413"), "//p:tool/@xlink:href"));
        XmlObject relation = xml(META + "relations/documents/xml/exp000425");
        // The fixed relation is reopened and its target revisionTo is reset to 0.
        assertEquals("open", text(relation, "r:relationship/r:state"));
        assertEquals("0", text(relation, "r:relationship/r:target/r:revisionTo"));
    }

    @Test
    public void fixesPropertyValues() throws Exception {
        // The whole descriptionGroup is removed, not just emptied.
        assertEquals(0, xml(META + "uddiRegistries/documents/xml/exp000420").selectPath(NS + "//g:descriptionGroup").length);

        XmlObject taxonomy = xml(META + "taxonomies/documents/xml/exp000415");
        assertEquals("b0050000-0000-4000-8000-000000000002", text(taxonomy, "r:meta/r:uuid"));
        assertEquals("en", text(taxonomy, "//p:name/@xml:lang"));
        // No plain lang attribute is left, so the attribute was renamed to xml:lang rather than
        // copied.
        assertEquals(0, taxonomy.selectPath(NS + "//p:name/@lang").length);

        XmlObject person = xml(META + "people/documents/xml/exp000410");
        assertEquals("architect", text(person, "//g:contactRoleGroup/p:contactRole/@value"));
        // Exactly one contactRole remains, the one whose value is architect.
        assertEquals(1, person.selectPath(NS + "//p:contactRole").length);
        // The description is cut to 100 characters, the limit that
        // nonNumericMaxDescriptionLengthFails replaces in configuration-properties.xml.
        assertEquals(100, text(person, "//p:description").length());

        XmlObject task = xml(META + "tasks/documents/xml/exp000411");
        // The execution window keeps two child elements, and no xsi:nil attribute is left anywhere
        // in the task.
        assertEquals(2, task.selectPath(NS + "//p:executionWindow/*").length);
        assertEquals(0, task.selectPath(NS + "//@xsi:nil").length);

        // The business policy loses its location, while the technical policy keeps one.
        assertEquals(0, xml(META + "businessPolicies/documents/xml/exp000416").selectPath(NS + "//p:location").length);
        assertEquals("/policies/contactDetails.xml", text(xml(META + "hpsoaTechnicalPolicies/documents/xml/exp000417"), "//p:location"));
    }

    @Test
    public void migratesPolicyReportsAndRemovesManualAssertions() throws Exception {
        assertEquals("hpsoaTechnicalPolicies/tpSample", text(xml(META + "businessPolicies/documents/xml/exp000416"),
                "//g:r_appliedTechnicalPolicyGroup/p:r_appliedTechnicalPolicy/@xlink:href"));
        // This reads the data document, not the meta document, of the same business policy.
        assertEquals("personArtifact", text(xml("platform/collections/businessPolicies/documents/xml/exp000416"), "//pm:Artifacts/@Type"));
        // Exactly one relation leads from the migrated policy report, named by its uuid, to the
        // technical policy it applies.
        assertEquals(1, select(META + "relations/documents/xml", "r:relationship[r:source/r:path = '/hpsoaPolicyReports/" + UUID_PREFIX + "416'"
                + " and r:target/r:path = '/hpsoaTechnicalPolicies/tpSample']").size());

        // A manual assertion is removed everywhere: head meta, its security file, data and the
        // index entry.
        assertFalse(file(META + "assertions/documents/xml/exp000418").exists());
        assertFalse(file(META + "assertions/documents/security/exp000418.sec.xml").exists());
        assertFalse(file("platform/collections/assertions/documents/xml/exp000418").exists());
        assertFalse(index(META + "assertions").containsValue("manualCheck.xml"));
    }

    @Test
    public void createsJobToolTaskAndRelationForIntegrationServers() throws Exception {
        // Each row holds the uuid suffix of a server and the jobClassId that its created tool must
        // carry.
        String[][] servers = {{"420", "sc-uddi-integration.repositorySyncJob"}, {"421", "sc-bac-intergration.bacDiscoveryJob"}};
        for (String[] server : servers) {
            // The tool is found through its serverUuid job parameter, and exactly one tool may
            // match.
            List<File> tools = select(META + "tools/documents/xml", "//p:r_jobParameter[@name = 'serverUuid' and @value = '" + UUID_PREFIX + server[0] + "']");
            assertEquals(1, tools.size());
            XmlObject tool = parse(tools.get(0));
            assertEquals(server[1], text(tool, "//p:jobClassId"));
            // The security file lies in documents/security next to documents/xml and is named
            // after the tool file plus .sec.xml.
            assertTrue(new File(tools.get(0).getParentFile().getParentFile(), "security/" + tools.get(0).getName() + ".sec.xml").exists());
            String toolPath = text(tool, "r:meta/r:path");

            // Task hrefs drop the leading slash, so substring(1) turns a tool path such as
            // /tools/x into tools/x before matching.
            List<File> tasks = select(META + "tasks/documents/xml", "//p:tool[@xlink:href = '" + toolPath.substring(1) + "']");
            assertEquals(1, tasks.size());
            String taskPath = text(parse(tasks.get(0)), "r:meta/r:path");
            // The relation uses both full paths, each starting with '/'.
            assertEquals(1, select(META + "relations/documents/xml", "r:relationship[r:source/r:path = '" + taskPath
                    + "' and r:target/r:path = '" + toolPath + "']").size());
        }
    }

    @Test
    public void removesReportsWithTheirCollection() throws Exception {
        // The reports collection is gone completely: both folders, its own meta document and its
        // entries in both parent indexes.
        assertFalse(file(META + "reports").exists());
        assertFalse(file("platform/collections/reports").exists());
        assertFalse(file("platform/collections/meta/documents/xml/exp000409").exists());
        assertFalse(index("platform/collections/meta").containsValue("reports%2F.xml"));
        // collection.names.properties is keyed by collection name, unlike the document index,
        // which is checked by value.
        assertFalse(index("platform/collections/meta", "collection.names.properties").containsKey("reports"));
    }

    @Test
    public void missingModelArchiveIsReported() throws Exception {
        // A private copy, so that the shared migrated image stays untouched.
        File copy = SampleImage.copy(scratch);
        File jar = new File(copy, "dist/lib/sc-merged-sdm.jar");
        // Makes sure the archive existed in the copy, so the test really exercises the
        // missing-archive case.
        assertTrue(jar.delete());
        try {
            migrate(copy);
            // Reached only if migrate returns without throwing, whatever its result.
            fail();
        } catch (MigrationException e) {
            // The message carries the absolute path of the archive that was looked for.
            assertEquals("Model archive " + jar.getAbsolutePath() + " not found", e.getMessage());
        }
    }

    @Test(expected = NumberFormatException.class)
    public void nonNumericMaxDescriptionLengthFails() throws Exception {
        File copy = SampleImage.copy(scratch);
        File cfg = new File(copy, "configuration/configuration-properties.xml");
        // Every value="100" in the file becomes value="long"; the expected NumberFormatException
        // must come out of migrate unwrapped.
        FileUtils.writeStringToFile(cfg, FileUtils.readFileToString(cfg, "UTF-8").replace("value=\"100\"", "value=\"long\""), "UTF-8");
        migrate(copy);
    }

    /**
     * Returns the migrator's result. The context is closed in finally, so tests that expect an
     * exception don't leave it open.
     */
    private static boolean migrate(File root) {
        ClassPathXmlApplicationContext ctx = SampleImage.context();
        try {
            Migrate.Options options = new Migrate.Options();
            // Every migration, including those on scratch copies, reads the same shared changes
            // file.
            options.ext.put("m", changes.getAbsolutePath());
            return SampleImage.platformMigrator(ctx, options).migrate(root);
        } finally {
            ctx.close();
        }
    }

    /**
     * Resolves against the shared migrated image only, never against a scratch copy.
     */
    private static File file(String path) {
        return new File(image, path);
    }

    private static XmlObject xml(String path) throws Exception {
        return parse(file(path));
    }

    private static XmlObject parse(File f) throws Exception {
        return XmlObject.Factory.parse(f);
    }

    /**
     * Fails unless the XPath selects exactly one node, using the xpath as the message, so callers
     * can read single values such as attributes.
     */
    private static String text(XmlObject xml, String xpath) {
        XmlObject[] nodes = xml.selectPath(NS + xpath);
        assertEquals(xpath, 1, nodes.length);
        return XmlUtils.getTextValue(nodes[0]);
    }

    /** The files of the folder in which the XPath selects something. */
    private static List<File> select(String dir, String xpath) throws Exception {
        List<File> ret = new ArrayList<File>();
        // listFiles returns null for a missing folder, and the loop then throws
        // NullPointerException.
        for (File f : file(dir).listFiles()) {
            // The XPath starts at the document, so a path beginning with r:relationship tests the
            // root element and // searches the whole file.
            if (parse(f).selectPath(NS + xpath).length > 0) {
                ret.add(f);
            }
        }
        return ret;
    }

    /**
     * The per-folder document index, keyed by document file name.
     */
    private static Properties index(String dir) throws Exception {
        return index(dir, "document.names.properties");
    }

    private static Properties index(String dir, String name) throws Exception {
        Properties props = new Properties();
        FileInputStream in = new FileInputStream(file(dir + "/" + name));
        props.load(in);
        in.close();
        return props;
    }
}
