/*
 * Runs the platform migration's model changes phase once, in @BeforeClass, with the example
 * document on a shared copy of the sample image. The read-only tests then inspect that image's
 * meta and data documents and relation files through the index-file helpers at the bottom. The
 * root-logger handler collects log messages during migrations so that tests can count specific
 * warnings. Tests that need other inputs (the default document, a same-collection document, faulty
 * documents) copy their own images and open their own contexts, leaving the shared image and
 * context untouched.
 */
package com.hp.systinet.soa.platform.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.systinet.soa.platform.SampleImage;
import com.hp.systinet.soa.platform.model.ModelChangesUtils;
import com.hp.systinet.soa.tools.image.Migrate;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.io.FileSystemResource;

/**
 * The model changes phase of the platform migration, driven by the shipped example document
 * (stubs/model-changes-example) on a copy of the sample image, and by faulty documents.
 */
public class ModelChangesTest {

    /**
     * The example document passed as option "m"; artifactActions also compares it byte for byte
     * with the copy that the run leaves in the image.
     */
    private static final File EXAMPLE = new File("stubs/model-changes-example/modelChanges.xml");

    /**
     * UUID of the first old example migrated into newExamples; meta and data documents there are
     * looked up by this name.
     */
    private static final String O1 = "c0a80008-0000-4000-8000-000000000820";

    /**
     * UUID of the second old example in newExamples; its values show the defaults the cardinality
     * changes apply where old values were missing.
     */
    private static final String O2 = "c0a80008-0000-4000-8000-000000000821";

    /**
     * Shared by all tests: it holds the example run's image and the folders and files the other
     * tests create.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Image migrated with the example document; tests only read it.
     */
    private static File image;

    /**
     * Result of the example migration; propertyActions asserts it, and the other tests rely on the
     * same run.
     */
    private static boolean success;

    /**
     * Messages collected from both the example run and faultyDocumentsStopTheRun; that test counts
     * only entries added after its starting index.
     */
    private static List<String> log = new ArrayList<String>();

    /**
     * Keeps only the raw message of each record, without formatting parameters, so tests compare
     * exact message texts.
     */
    private static Handler logHandler = new Handler() {
        public void publish(LogRecord record) {
            log.add(record.getMessage());
        }

        public void flush() {
        }

        public void close() {
        }
    };

    private static ClassPathXmlApplicationContext ctx;

    @BeforeClass
    public static void migrateWithExample() throws IOException {
        image = SampleImage.copy(tmp);
        // A handler on the root logger receives records from every named logger; it is attached
        // only for the length of the migration.
        Logger.getLogger("").addHandler(logHandler);
        ctx = SampleImage.context();
        Migrate.Options options = new Migrate.Options();
        // Option "m" names the custom model changes document for the platform migrator.
        options.ext.put("m", EXAMPLE.getPath());
        success = SampleImage.platformMigrator(ctx, options).migrate(image);
        Logger.getLogger("").removeHandler(logHandler);
    }

    @AfterClass
    public static void close() {
        ctx.close();
    }

    @Test
    public void propertyActions() throws IOException {
        assertTrue(success);
        String e1 = meta("examples", "e1");
        String e2 = meta("examples", "e2");
        // added with a default, added with force (kept where present), two value transforms
        assertTrue(e1.contains("<p:exampleStatus>migrated</p:exampleStatus>"));
        assertTrue(e2.contains("<p:exampleStatus>migrated</p:exampleStatus>"));
        assertTrue(e1.contains("<p:exampleCode>EX-a-001</p:exampleCode>"));
        assertTrue(e2.contains("<p:exampleCode>EX-none</p:exampleCode>"));
        // removed; a value transform on a multiple property, each value on its own, then obsoletedBy
        assertFalse(e1.contains("exampleNote") || e1.contains("exampleLabel"));
        // (?s) lets .* span line breaks, and \s* allows any indentation between elements, so the
        // check fixes only the order of the tags: crimson, then blue.
        assertTrue(e1.matches("(?s).*<g:exampleTagGroup>\\s*<p:exampleTag>crimson</p:exampleTag>"
                + "\\s*<p:exampleTag>blue</p:exampleTag>.*"));

        // cardinality changes, inside the obsoletedBy of old examples
        String o1 = meta("newExamples", O1);
        String o2 = meta("newExamples", O2);
        assertTrue(o1.contains("<g:srToMoGroup><p:srToMo>a</p:srToMo></g:srToMoGroup>"));
        assertTrue(o1.contains("<g:srToMrGroup><p:srToMr>c</p:srToMr></g:srToMrGroup>"));
        assertTrue(o1.contains("<g:soToMoGroup><p:soToMo>e</p:soToMo></g:soToMoGroup>"));
        // O2 had no old value for these properties, so the required targets take the default
        // "unset".
        assertTrue(o1.contains("<p:soToSr>f</p:soToSr>") && o2.contains("<p:soToSr>unset</p:soToSr>"));
        assertTrue(o1.contains("<g:soToMrGroup><p:soToMr>g</p:soToMr></g:soToMrGroup>"));
        assertTrue(o2.contains("<g:soToMrGroup><p:soToMr>unset</p:soToMr></g:soToMrGroup>"));
        assertTrue(o1.matches("(?s).*<g:moToMrGroup>\\s*<p:moToMr>h1</p:moToMr>\\s*<p:moToMr>h2</p:moToMr>.*"));
        assertTrue(o2.contains("<g:moToMrGroup><p:moToMr>unset</p:moToMr></g:moToMrGroup>"));
        // Moving from multiple to single optional keeps only the first value, i1, with no group
        // element.
        assertTrue(o1.contains("<p:moToSo>i1</p:moToSo>") && !o1.contains("moToSoGroup") && !o1.contains("i2"));
        assertTrue(o1.contains("<p:moToSr>j1</p:moToSr>") && !o1.contains("j2"));
        assertTrue(o2.contains("<p:moToSr>k</p:moToSr>"));
        // the unsupported pair is logged (once per old example), its values were removed
        assertFalse(o1.contains("mrToSo") || o2.contains("mrToSo"));
        // Counts exact message matches, so a reworded message makes this fail rather than pass
        // silently.
        int unsupported = 0;
        for (String message : log) {
            if (message.equals("Unsupported cardinality change from MULTIPLE_REQUIRED to SINGLE_OPTIONAL")) {
                unsupported++;
            }
        }
        assertEquals(2, unsupported);
    }

    @Test
    public void propertyGroupActions() throws IOException {
        String o1 = meta("newExamples", O1);
        // added: the required auditLevel with its default from the current model
        assertTrue(o1.contains("<p:auditLevel>basic</p:auditLevel>"));
        // removed: its property and its relationship, descriptor and document
        assertFalse(o1.contains("legacyRemark") || o1.contains("legacyLink"));
        // Checks that no relation document between example artifacts mentions the removed
        // relationship.
        assertFalse(relations().toString().contains("legacyLink"));
    }

    @Test
    public void relationshipActions() throws IOException {
        String e1 = meta("examples", "e1");
        // split into a property, obsoletedBy, obsoletedBy with ifTarget, copyTo
        assertTrue(e1.contains("<p:exampleKind>second</p:exampleKind>") && !e1.contains("linkToSplit"));
        assertTrue(e1.contains("<p:movedLink xlink:href=\"examples/e2\"/>") && !e1.contains("linkToMove"));
        assertTrue(e1.contains("<p:filteredLink xlink:href=\"examples/e2\"/>"));
        assertTrue(e1.contains("<p:linkToFilter xlink:href=\"newExamples/" + O1 + "\"/>"));
        assertTrue(e1.contains("<p:copiedLink xlink:href=\"examples/e2\"/>"));
        assertTrue(e1.contains("<p:linkToCopy xlink:href=\"examples/e2\"/>"));
        // relations() returns sorted strings, so the expected list is built in alphabetical order;
        // exact equality also shows that no other example relation is left.
        List<String> expected = new ArrayList<String>();
        expected.add("copiedLink /examples/e1 /examples/e2");
        expected.add("filteredLink /examples/e1 /examples/e2");
        expected.add("linkToCopy /examples/e1 /examples/e2");
        expected.add("linkToFilter /examples/e1 /newExamples/" + O1);
        expected.add("movedLink /examples/e1 /examples/e2");
        assertEquals(expected, relations());
    }

    @Test
    public void artifactActions() throws IOException {
        // revisionLess
        assertTrue(meta("examples", "e1").contains("<r:number>1</r:number>"));
        // An empty revision index for examples shows that revisionLess left no history behind.
        assertEquals(0, names(image, "platform/collections/revisions/collections/meta/collections/examples"
                + "/document.names.properties").size());
        // removed, all of a type and one by uuid; collections left empty are dropped
        Map<Object, Object> collections = names(image, "platform/collections/meta/collection.names.properties");
        assertFalse(collections.containsKey("retiredExamples") || collections.containsKey("oldExamples"));
        // uuids.txt must list the migrated O1 but not the artifact removed by its UUID.
        String uuids = FileUtils.readFileToString(new File(image, "dist/migration/uuids.txt"), "UTF-8");
        assertTrue(uuids.contains(O1) && !uuids.contains("c0a80008-0000-4000-8000-000000000822"));
        // obsoletedBy: moved with its data, the hierarchy of the new type, a nested meta transform
        String o1 = meta("newExamples", O1);
        assertTrue(o1.contains("<a:newExampleArtifact") && o1.contains("<r:path>/newExamples/" + O1 + "</r:path>"));
        // The meta document carries the old type's hierarchy entry followed by the new type's
        // artifactType value.
        assertTrue(o1.contains("name=\"Example\" value=\"urn:com:systinet:soa:model:artifacts:example\"/>"
                + "<p:artifactType taxonomyUri=\"urn:com:systinet:soa:model:taxonomies:artifactTypes\""
                + " name=\"New Example\""));
        assertTrue(o1.contains("<p:description>Migrated example</p:description>"));
        // Data documents sit in the collection folder and are indexed under the bare artifact
        // name, here the UUID.
        assertTrue(data("newExamples", O1).contains("<ex:code>o-1</ex:code>"));
        // data and meta transforms of a type
        assertTrue(data("examples", "e1").contains("version=\"2\""));
        assertTrue(meta("examples", "e1").contains("<p:description>Migrated example</p:description>"));
        // the custom document stays in the image, with its data-driven marks
        assertEquals(FileUtils.readFileToString(EXAMPLE, "UTF-8"),
                FileUtils.readFileToString(new File(image, "dist/migration/modelChanges.xml"), "UTF-8"));
        // an XSLT name not found beside the custom document is looked up beside the default one
        InputStream in = ModelChangesUtils.getRelativeResourceStream(
                new FileSystemResource(new File(tmp.getRoot(), "custom.xml")), "modelChanges.xml", ctx);
        assertTrue(IOUtils.toString(in, "UTF-8").contains("<artifact sdmName=\"retiredExampleArtifact\">"));
        in.close();
    }

    @Test
    public void commitRunsTheQueueBeforeTheNextAction() throws IOException {
        // without the commit, the removal would look for e1 at the revision it had before revisionLess
        assertFalse(meta("examples", "e1").contains("linkToRemove"));
        // The removal must also drop the relation document, not only the property in e1's meta.
        assertFalse(relations().toString().contains("linkToRemove"));
    }

    /**
     * Without option "m" the default model changes document is used. The test uses its own image
     * and context so that the shared example run stays unchanged.
     */
    @Test
    public void defaultDocument() throws IOException {
        // This local image shadows the static one, so the helper calls below read this run's
        // output.
        File image = tmp.newFolder();
        FileUtils.copyDirectory(new File("target/sample-image"), image);
        ClassPathXmlApplicationContext ctx = SampleImage.context();
        try {
            assertTrue(SampleImage.platformMigrator(ctx, new Migrate.Options()).migrate(image));
        } finally {
            ctx.close();
        }

        List<String> tasks = documents(image, "platform/collections/meta/collections/tasks");
        List<String> reports = documents(image, "platform/collections/meta/collections/hpsoaPolicyReports");
        // Both collections must be non-empty, or the loops below would pass without checking
        // anything.
        assertFalse(tasks.isEmpty() || reports.isEmpty());
        for (String task : tasks) {
            assertTrue(task.contains("<p:r_notifyOnFailure>false</p:r_notifyOnFailure>"));
        }
        for (String report : reports) {
            assertTrue(report.contains("<a:hpsoaPolicyReportArtifact"));
        }
        Map<Object, Object> collections = names(image, "platform/collections/meta/collection.names.properties");
        assertFalse(collections.containsKey("businessPolicies") || collections.containsKey("oldExamples")
                || collections.containsKey("retiredExamples"));
        // The default document is not copied into the image; only a custom one is.
        assertFalse(new File(image, "dist/migration/modelChanges.xml").exists());
    }

    /**
     * The custom document obsoletes a tool type with another type kept in the same tools
     * collection, and transforms properties the old model does not have. The run must still
     * succeed.
     */
    @Test
    public void sameCollectionObsoletingAndPropertiesTheOldModelLacks() throws IOException {
        File changes = tmp.newFile("sameCollection.xml");
        FileUtils.writeStringToFile(changes, "<modelChanges xmlns='http://systinet.com/2009/migration/modelChanges'>"
                + "<artifact sdmName='scriptToolArtifact'><obsoletedBy sdmName='jobToolArtifact'/></artifact>"
                + "<artifact sdmName='exampleArtifact'><property sdmName='exampleStatus'><valueTransform>"
                + "<pattern>a</pattern><replacement>b</replacement></valueTransform></property>"
                + "<property sdmName='exampleKind'><obsoletedBy sdmName='exampleTag'/></property></artifact>"
                + "</modelChanges>", "UTF-8");
        File image = tmp.newFolder();
        FileUtils.copyDirectory(new File("target/sample-image"), image);
        ClassPathXmlApplicationContext ctx = SampleImage.context();
        Migrate.Options options = new Migrate.Options();
        options.ext.put("m", changes.getPath());
        try {
            assertTrue(SampleImage.platformMigrator(ctx, options).migrate(image));
        } finally {
            ctx.close();
        }

        // the tool keeps its name in its collection, and its meta says so
        String tool = document(image, "platform/collections/meta/collections/tools", "legacyScript.xml");
        assertTrue(tool.contains("<a:jobToolArtifact") && tool.contains("<r:path>/tools/legacyScript</r:path>"));
    }

    /**
     * Three faulty documents, each run through the image tool on a fresh image: a file that is
     * missing, one that is not XML, and one that fails schema validation. Each run must exit with
     * 1 before anything is written.
     */
    @Test
    public void faultyDocumentsStopTheRun() throws IOException {
        File bad = tmp.newFile("bad.xml");
        FileUtils.writeStringToFile(bad, "no XML", "UTF-8");
        File invalid = tmp.newFile("invalid.xml");
        FileUtils.writeStringToFile(invalid, "<modelChanges xmlns='http://systinet.com/2009/migration/modelChanges'>"
                + "<property/><artifact sdmName='exampleArtifact'><unknown/></artifact></modelChanges>", "UTF-8");
        // Each case pairs a file name in the temporary root (missing.xml is never created) with a
        // fragment its error output must contain.
        String[][] cases = {{"missing.xml", "] not found"}, {"bad.xml", "Cannot parse model changes"},
                {"invalid.xml", "] are not valid"}};

        // Start index in the shared log, so validation errors from earlier runs are not counted.
        int logged = log.size();
        Logger.getLogger("").addHandler(logHandler);
        try {
            for (String[] c : cases) {
                File image = tmp.newFolder();
                FileUtils.copyDirectory(new File("target/sample-image"), image);
                File changes = new File(tmp.getRoot(), c[0]);

                SampleImage.Run run = SampleImage.migrate("-m", changes.getPath(), image.getPath());

                assertEquals(c[0], 1, run.exit);
                assertTrue(run.err, run.err.contains(c[1]) && run.err.contains(changes.getAbsolutePath()));
                // A failed run must leave no copy of the document, and image.properties still
                // shows version 3.20 without migratedFrom.
                assertFalse(new File(image, "dist/migration/modelChanges.xml").exists());
                // the general migration has not run either
                Map<Object, Object> properties = names(image, "image.properties");
                assertEquals("3.20", properties.get("version"));
                assertFalse(properties.containsKey("migratedFrom"));
            }
        } finally {
            Logger.getLogger("").removeHandler(logHandler);
        }
        // invalid.xml has two offending elements, a top-level property and an unknown child, and
        // the test expects exactly two validation messages.
        int errors = 0;
        for (String message : log.subList(logged, log.size())) {
            if (message.startsWith("Validation error: ")) {
                errors++;
            }
        }
        assertEquals(2, errors);
    }

    /**
     * The head meta document of the artifact /collection/name in the example run's image.
     */
    private static String meta(String collection, String name) throws IOException {
        // Head meta documents are indexed under the artifact name plus ".xml".
        return document(image, "platform/collections/meta/collections/" + collection, name + ".xml");
    }

    private static String data(String collection, String name) throws IOException {
        // Data documents are indexed under the bare name, in the collection folder itself.
        return document(image, "platform/collections/" + collection, name);
    }

    /**
     * The document of the name in the folder with a document name index and documents/xml.
     */
    private static String document(File image, String dir, String name) throws IOException {
        // The index maps a stored file name to a document name, so the file is found by a linear
        // search over its values; fail throws, and the return after it is never reached.
        for (Map.Entry<Object, Object> entry : names(image, dir + "/document.names.properties").entrySet()) {
            if (entry.getValue().equals(name)) {
                return FileUtils.readFileToString(new File(image, dir + "/documents/xml/" + entry.getKey()), "UTF-8");
            }
        }
        fail("no " + dir + "/" + name);
        return null;
    }

    /**
     * Reads every document listed in the folder's index, in the index's iteration order, which is
     * unspecified.
     */
    private static List<String> documents(File image, String dir) throws IOException {
        List<String> ret = new ArrayList<String>();
        for (Object file : names(image, dir + "/document.names.properties").keySet()) {
            ret.add(FileUtils.readFileToString(new File(image, dir + "/documents/xml/" + file), "UTF-8"));
        }
        return ret;
    }

    /**
     * The entries of a name index file (file=name, or collection=collection); none if no file.
     */
    private static Map<Object, Object> names(File image, String indexFile) throws IOException {
        // A missing index file gives an empty result rather than an exception, so absence checks
        // on dropped collections still work.
        Properties names = new Properties();
        File file = new File(image, indexFile);
        if (file.exists()) {
            InputStream in = new FileInputStream(file);
            names.load(in);
            in.close();
        }
        return names;
    }

    /**
     * "type source target" of the relationships between example artifacts, sorted.
     */
    private static List<String> relations() throws IOException {
        List<String> ret = new ArrayList<String>();
        // Group 1 is the type's local name after the closing brace of its namespace, group 2 the
        // source path and group 3 the target path; (?s) lets the match span lines.
        Pattern p = Pattern.compile("(?s).*\\}(\\w+)</r:type>.*<r:source>\\s*<r:path>([^<]*)<"
                + ".*<r:target>\\s*<r:path>([^<]*)<.*");
        for (File file : new File(image, "platform/collections/meta/collections/relations/documents/xml").listFiles()) {
            Matcher m = p.matcher(FileUtils.readFileToString(file, "UTF-8"));
            // "xample" matches both /examples and /newExamples sources; files that do not match
            // the pattern are skipped.
            if (m.matches() && m.group(2).contains("xample")) {
                ret.add(m.group(1) + " " + m.group(2) + " " + m.group(3));
            }
        }
        // Sorting removes the dependence on listFiles order, so callers can compare whole lists.
        Collections.sort(ret);
        return ret;
    }
}
