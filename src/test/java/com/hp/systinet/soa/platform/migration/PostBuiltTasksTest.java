/*
 * Runs the full platform migration on scratch copies of the sample image and checks on disk the
 * tasks that follow the model changes: task and tool cleanup, report rewrites, revision domains
 * and end times, relation target UUIDs and uuids.txt. One sequential run in @BeforeClass serves
 * most tests. Other tests migrate further copies with the concurrent queue, a shared context or a
 * single selected task, then compare whole images through dump, which masks generated values.
 */
package com.hp.systinet.soa.platform.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.systinet.soa.platform.SampleImage;
import com.hp.systinet.soa.tools.image.Migrate;
import com.hp.systinet.xmltransform.XmlUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.xmlbeans.XmlObject;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The tasks that run after the model changes, uuids.txt, the cleanup actions, the concurrent queue
 * and the task selection, on scratch copies of the sample image, checked on disk.
 */
public class PostBuiltTasksTest {

    /**
     * Namespace declarations that value() puts in front of every XPath, so paths can use the r, p
     * and xlink prefixes.
     */
    private static final String NS = "declare namespace r='http://systinet.com/2005/05/repository'; "
            + "declare namespace p='http://systinet.com/2005/05/soa/model/property'; "
            + "declare namespace xlink='http://www.w3.org/1999/xlink'; ";

    /** UUIDs, instants and the names of files the migration makes; masked unless the sample image has them. */
    private static final Pattern MADE = Pattern.compile(
            "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}|\\d{4}-\\d\\d-\\d\\dT[\\d:.]+Z|exp000\\d{7,}");

    /**
     * Every migrated copy is placed in its own subfolder of this class-wide folder.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /** The sample image after a full sequential migration. */
    private static File migrated;

    /**
     * Sequential run with all tasks; tests only read it, and tests that need other settings
     * migrate their own copies.
     */
    @BeforeClass
    public static void migrateSequentially() throws Exception {
        migrated = migrate(false, null);
    }

    /**
     * A deleted task leaves no index entry, no document file and no relation, while the report
     * linked to the shared tool stays.
     */
    @Test
    public void systemTasksWithoutUsableToolAreDeletedAndSharedToolRunsOnce() throws Exception {
        assertNull(meta(migrated, "tasks", "noToolTask"));
        assertNull(meta(migrated, "tasks", "birtToolTask"));
        assertNull(meta(migrated, "tasks", "lostToolTask"));
        assertFalse(new File(migrated, "platform/collections/meta/collections/tasks/documents/xml/exp000520").exists());
        assertNull(relation(migrated, "/tasks/birtToolTask", "tool"));
        assertNotNull(meta(migrated, "hpsoaBirtReports", "salesReport"));

        // cleanupDaily stays enabled while cleanupWeekly is switched off.
        assertEquals("true", value(meta(migrated, "tasks", "cleanupDaily"), "//p:scheduled/@enabled"));
        assertEquals("false", value(meta(migrated, "tasks", "cleanupWeekly"), "//p:scheduled/@enabled"));
    }

    @Test
    public void customTaskAndCustomToolAreDeleted() throws Exception {
        assertNull(meta(migrated, "tasks", "customScriptTask"));
        assertNull(meta(migrated, "tools", "legacyScript"));
        assertNull(relation(migrated, "/tasks/customScriptTask", "tool"));
        assertNotNull(meta(migrated, "tools", "cleanupTool"));
        assertNotNull(meta(migrated, "tools", "indexTool"));
    }

    @Test
    public void birtReportGetsDefinitionNameAndObsoleteReportIsDeleted() throws Exception {
        File sales = meta(migrated, "hpsoaBirtReports", "salesReport");
        assertEquals("sales_summary", value(sales, "//p:r_reportDefinitionName"));
        assertNull(value(sales, "//p:reportingUrl"));
        assertEquals("format=pdf", value(sales, "//p:r_reportRequestContent"));
        // The request content loses its xml:lang attribute.
        assertNull(value(sales, "//p:r_reportRequestContent/@xml:lang"));
        assertNull(meta(migrated, "hpsoaBirtReports", "portfolioReport"));
    }

    /**
     * The head revision gets the far-future end instant, and each older revision ends just before
     * the next one; the domain is placed before the type element, and people get defaultDomain.
     */
    @Test
    public void headAndHistoryRevisionsGetDomainAndTimestampTo() throws Exception {
        File head = meta(migrated, "tasks", "reindex");
        assertEquals("topLevelDomain", value(head, "/r:meta/r:type/preceding-sibling::r:domainId"));
        assertEquals("292278994-08-17T07:12:55.807Z", value(head, "/r:meta/r:revision/r:timestamp/following-sibling::r:timestampTo"));
        assertEquals("topLevelDomain", value(revision(migrated, "tasks", "reindex", 1), "/r:meta/r:domainId"));
        assertEquals("2008-03-15T11:59:59.999Z", value(revision(migrated, "tasks", "reindex", 1), "/r:meta/r:revision/r:timestampTo"));
        assertEquals("2008-03-20T11:59:59.999Z", value(revision(migrated, "tasks", "reindex", 2), "/r:meta/r:revision/r:timestampTo"));
        assertEquals("defaultDomain", value(meta(migrated, "hpsoaBirtReports", "salesReport"), "/r:meta/r:domainId"));
        assertEquals("defaultDomain", value(meta(migrated, "people", "jsmith"), "/r:meta/r:domainId"));
    }

    @Test
    public void relationsGetTargetUuid() throws Exception {
        assertEquals("c0a80005-0000-4000-8000-000000000510", value(relation(migrated, "/tasks/cleanupDaily", "tool"), "//r:target/r:uuid"));
        // Here the uuid must come directly after the target path.
        assertEquals("c0a80005-0000-4000-8000-000000000511", value(relation(migrated, "/tasks/reindex", "tool"), "//r:target/r:path/following-sibling::r:uuid"));
    }

    @Test
    public void requiredRelationIsSpannedOverEarlierRevisions() throws Exception {
        // The required tool relation is moved back to revision 1, takes that revision's creation
        // time, and both old revisions point at indexTool.
        File rel = relation(migrated, "/tasks/reindex", "tool");
        assertEquals("1", value(rel, "//r:source/r:revision"));
        assertEquals("2008-03-10T12:00:00.000Z", value(rel, "//r:createdOn"));
        assertEquals("tools/indexTool", value(revision(migrated, "tasks", "reindex", 1), "//p:tool/@xlink:href"));
        assertEquals("tools/indexTool", value(revision(migrated, "tasks", "reindex", 2), "//p:tool/@xlink:href"));
    }

    @Test
    public void danglingRelationPointsIntoTheCollectionOfItsTargetType() throws Exception {
        // The target UUID is generated, so it is read from the file and the path is checked
        // against it.
        File rel = relation(migrated, "/tasks/cleanupDaily", "r_notifyContact");
        String uuid = value(rel, "//r:target/r:uuid");
        assertNotNull(uuid);
        assertEquals("/people/" + uuid, value(rel, "//r:target/r:path"));
    }

    @Test
    public void uuidsListEveryHeadArtifactAndEmptyReportCollectionIsRemoved() throws Exception {
        // Collects the UUID of every head meta document except relations; comparing as sets and
        // then comparing sizes shows that uuids.txt lists each head exactly once.
        Set<String> heads = new HashSet<String>();
        for (File dir : new File(migrated, "platform/collections/meta/collections").listFiles()) {
            if (!dir.getName().equals("relations")) {
                for (Object file : load(new File(dir, "document.names.properties")).keySet()) {
                    heads.add(value(new File(dir, "documents/xml/" + file), "/r:meta/r:uuid"));
                }
            }
        }
        List<String> uuids = FileUtils.readLines(new File(migrated, "dist/migration/uuids.txt"), "UTF-8");
        assertEquals(heads, new HashSet<String>(uuids));
        assertEquals(heads.size(), uuids.size());
        assertTrue(uuids.contains("c0a80005-0000-4000-8000-000000000526"));
        assertFalse(uuids.contains("c0a80005-0000-4000-8000-000000000520"));

        // The sample image has a reports collection, so its absence afterwards comes from the
        // migration and not from the input.
        assertTrue(load(new File("target/sample-image/platform/collections/meta/collection.names.properties")).containsKey("reports"));
        assertFalse(load(new File(migrated, "platform/collections/meta/collection.names.properties")).containsKey("reports"));
        assertFalse(new File(migrated, "platform/collections/meta/collections/reports").exists());
        assertFalse(load(new File(migrated, "platform/collections/meta/document.names.properties")).containsValue("reports%2F.xml"));
    }

    @Test
    public void concurrentQueueGivesTheSameImage() throws Exception {
        // The known set holds every UUID, instant and matching file name already in the sample
        // image; those must agree exactly, while values made anew are masked on both sides.
        File concurrent = migrate(true, null);
        Set<String> known = new HashSet<String>();
        for (String text : files(new File("target/sample-image")).values()) {
            Matcher m = MADE.matcher(text);
            while (m.find()) {
                known.add(m.group());
            }
        }
        assertEquals(dump(migrated, known), dump(concurrent, known));
    }

    /**
     * One context and migrator run two images in turn; the second must match the sequential
     * result, so nothing from the first run may carry over.
     */
    @Test
    public void oneContextMigratesASecondImageInItsOwnFiles() throws Exception {
        File first = tmp.newFolder();
        File second = tmp.newFolder();
        FileUtils.copyDirectory(new File("target/sample-image"), first);
        FileUtils.copyDirectory(new File("target/sample-image"), second);
        ClassPathXmlApplicationContext ctx = SampleImage.context();
        try {
            PlatformMigrator migrator = SampleImage.platformMigrator(ctx, new Migrate.Options());
            assertTrue(migrator.migrate(first));
            assertTrue(migrator.migrate(second));
        } finally {
            ctx.close();
        }
        // With an empty known set every UUID, instant and generated file name is masked, so the
        // comparison checks structure and all other content.
        Set<String> none = Collections.emptySet();
        assertEquals(dump(migrated, none), dump(second, none));
    }

    @Test
    public void selectedTasksRunAlone() throws Exception {
        // Requesting only "ModelChanges" must skip both pre-built and post-built tasks.
        File image = migrate(false, new HashSet<String>(Arrays.asList("ModelChanges")));
        // the model change is made
        assertEquals("false", value(meta(image, "tasks", "cleanupDaily"), "//p:r_notifyOnFailure"));
        // neither pre-built nor post-built tasks run
        assertNotNull(value(meta(image, "hpsoaBirtReports", "portfolioReport"), "//p:reportingUrl"));
        assertNotNull(meta(image, "tasks", "noToolTask"));
        assertNotNull(meta(image, "tools", "legacyScript"));
        assertEquals("true", value(meta(image, "tasks", "cleanupWeekly"), "//p:scheduled/@enabled"));
        assertNull(value(meta(image, "tasks", "reindex"), "/r:meta/r:domainId"));
        assertNull(value(revision(image, "tasks", "reindex", 1), "//p:tool"));
        assertNull(value(relation(image, "/tasks/cleanupDaily", "tool"), "//r:target/r:uuid"));
        // Without the post-built tasks the dangling relation still points at its old contacts
        // path.
        assertEquals("/contacts/formerOwner", value(relation(image, "/tasks/cleanupDaily", "r_notifyContact"), "//r:target/r:path"));
    }

    /**
     * Migrates a new copy of the sample image with a new context, as the image tool does.
     */
    private static File migrate(boolean concurrent, Set<String> tasks) throws Exception {
        // A nested TemporaryFolder on a fresh subfolder is needed because SampleImage.copy always
        // creates a folder named "image", which can exist only once per folder.
        TemporaryFolder folder = new TemporaryFolder(tmp.newFolder());
        folder.create();
        File dir = SampleImage.copy(folder);
        Migrate.Options options = new Migrate.Options();
        if (concurrent) {
            // Option "c" set to TRUE selects the concurrent queue.
            options.ext.put("c", Boolean.TRUE);
        }
        // null, as passed by migrateSequentially, leads to every task running; a set limits the
        // run to the named tasks.
        options.requestedTasks = tasks;
        ClassPathXmlApplicationContext ctx = SampleImage.context();
        try {
            assertTrue(SampleImage.platformMigrator(ctx, options).migrate(dir));
        } finally {
            ctx.close();
        }
        return dir;
    }

    /**
     * Returns null when the index has no such name, which tests use to assert deletion.
     */
    private static File meta(File image, String collection, String name) throws IOException {
        return indexed(image, "platform/collections/meta/collections/" + collection, name + ".xml");
    }

    private static File revision(File image, String collection, String name, int rev) throws IOException {
        // Older revisions are indexed as revision number, dot, name, ".xml", for example
        // "1.reindex.xml".
        return indexed(image, "platform/collections/revisions/collections/meta/collections/" + collection, rev + "." + name + ".xml");
    }

    /**
     * Linear search of the folder's index for the document name; the index file itself must exist,
     * because load opens it without checking.
     */
    private static File indexed(File image, String dir, String name) throws IOException {
        for (Map.Entry<Object, Object> e : load(new File(image, dir + "/document.names.properties")).entrySet()) {
            if (name.equals(e.getValue())) {
                return new File(image, dir + "/documents/xml/" + e.getKey());
            }
        }
        return null;
    }

    /**
     * The relation document of the given source and type, or null.
     */
    private static File relation(File image, String source, String type) throws Exception {
        File dir = new File(image, "platform/collections/meta/collections/relations/documents/xml");
        for (File f : dir.listFiles()) {
            if (source.equals(value(f, "//r:source/r:path")) && value(f, "//r:type").endsWith("}" + type)) {
                return f;
            }
        }
        return null;
    }

    private static String value(File xml, String path) throws Exception {
        XmlObject[] found = XmlObject.Factory.parse(xml).selectPath(NS + path);
        // Text of the first match, or null when nothing matches, so absence can be asserted with
        // assertNull.
        return found.length == 0 ? null : XmlUtils.getTextValue(found[0]);
    }

    private static Properties load(File file) throws IOException {
        Properties props = new Properties();
        InputStream in = new FileInputStream(file);
        try {
            props.load(in);
        } finally {
            // Closed quietly in finally, so a failing load still releases the file.
            IOUtils.closeQuietly(in);
        }
        return props;
    }

    private static Map<String, String> files(File root) throws IOException {
        // The TreeMap orders files by path relative to the root, so the same tree always gives the
        // same order; every file is read as UTF-8 text.
        Map<String, String> ret = new java.util.TreeMap<String, String>();
        for (File f : FileUtils.listFiles(root, null, true)) {
            ret.put(root.toURI().relativize(f.toURI()).getPath(), FileUtils.readFileToString(f, "UTF-8"));
        }
        return ret;
    }

    /**
     * Every file of the image as its path and text, with what the migration makes anew masked.
     * Lines of listings are sorted and their comments (the time of writing) dropped.
     */
    private static List<String> dump(File root, Set<String> known) throws IOException {
        List<String> ret = new ArrayList<String>();
        for (Map.Entry<String, String> file : files(root).entrySet()) {
            // Listings are properties and text files, whose line order may differ between runs,
            // such as with the concurrent queue; sorting their lines makes the comparison
            // independent of write order.
            boolean listing = file.getKey().endsWith(".properties") || file.getKey().endsWith(".txt");
            List<String> lines = new ArrayList<String>();
            for (String line : file.getValue().split("\n")) {
                if (!listing || !line.startsWith("#")) {
                    lines.add(mask(line, known));
                }
            }
            if (listing) {
                Collections.sort(lines);
            }
            // Each entry is the masked path, a line break, then the text; the final sort fixes the
            // order of entries.
            ret.add(mask(file.getKey(), known) + "\n" + StringUtils.join(lines, "\n"));
        }
        Collections.sort(ret);
        return ret;
    }

    private static String mask(String text, Set<String> known) {
        StringBuffer ret = new StringBuffer();
        Matcher m = MADE.matcher(text);
        while (m.find()) {
            // The matched text contains no "$" or backslash, so reusing it as the replacement
            // copies it unchanged.
            m.appendReplacement(ret, known.contains(m.group()) ? m.group() : "?");
        }
        m.appendTail(ret);
        return ret.toString();
    }
}
