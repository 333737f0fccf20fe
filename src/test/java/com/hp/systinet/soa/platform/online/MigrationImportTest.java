/*
 * Runs MigrationImport._main in process against a copy of the stub repository in a temporary store
 * and a copy of a small image, then checks the files it changes. The store is found through the
 * RepositoryService.STORE_PROPERTY system property, and messages from the MigrationImport logger
 * are collected into logged. Results are read from updates.log in the store and from the taxonomy
 * data file. Setup sets the property and attaches the handler, and teardown undoes both, because
 * loggers and system properties are shared across the JVM. Going by the assertions, _main returns
 * 0 on success and 1 on a failed run.
 */
package com.hp.systinet.soa.platform.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.systinet.repository.RepositoryService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.xmlbeans.XmlObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

/**
 * The online import on a scratch copy of the sample repository (stubs/sample-repository) with a
 * small migrated image whose model changes mark the email property and the exampleArtifact type
 * data-driven, and whose taxonomy exampleStages renames one category and adds another.
 */
public class MigrationImportTest {

    /**
     * Relative to the working directory, like stubs/sample-repository.
     */
    private static final String IMAGE = "src/test/resources/com/hp/systinet/soa/platform/online/image";

    /**
     * The data file of the exampleStages taxonomy, relative to the store.
     */
    private static final String TAXONOMY = "data/c0a80009-0000-4000-8000-000000000931.xml";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File store;

    private File image;

    private final List<String> logged = new ArrayList<String>();

    /**
     * Keeps only the raw message of each record, with no formatting, so the tests compare exact
     * texts.
     */
    private final Handler logHandler = new Handler() {
        public void publish(LogRecord record) {
            logged.add(record.getMessage());
        }

        public void flush() {
        }

        public void close() {
        }
    };

    @Before
    public void copyInput() throws IOException {
        store = tmp.newFolder("store");
        FileUtils.copyDirectory(new File("stubs/sample-repository"), store);
        image = tmp.newFolder("image");
        FileUtils.copyDirectory(new File(IMAGE), image);
        // Must be set before run, which finds the store through it.
        System.setProperty(RepositoryService.STORE_PROPERTY, store.getPath());
        Logger.getLogger(MigrationImport.class.getName()).addHandler(logHandler);
    }

    @After
    public void clear() {
        // Detached so that later tests in the same JVM no longer add to this list.
        Logger.getLogger(MigrationImport.class.getName()).removeHandler(logHandler);
        System.clearProperty(RepositoryService.STORE_PROPERTY);
    }

    @Test
    public void mergesTaxonomy() throws Exception {
        // -m names the taxonomy to merge from the image.
        assertEquals(0, run("-i", image.getPath(), "-m", "exampleStages"));

        List<String> categories = new ArrayList<String>();
        for (XmlObject category : XmlObject.Factory.parse(new File(store, TAXONOMY)).selectPath(
                "declare namespace t='urn:sample:taxonomy' $this/t:taxonomy/t:validation/t:categories/t:category")) {
            Element e = (Element) category.getDomNode();
            // Each category is written as keyValue=keyName:disabled, for example
            // draft=Draft:false.
            categories.add(e.getAttribute("keyValue") + "=" + e.getAttribute("keyName") + ":" + e.getAttribute("disabled"));
        }
        // The merged list keeps this order, and no category is disabled.
        assertEquals("[draft=Draft:false, review=Under review:false, released=Released:false, retired=Retired:false]",
                categories.toString());
        assertTrue(updates().contains("updated taxonomy uddi:sample:taxonomies:exampleStages"));
    }

    @Test
    public void refreshesEveryArtifactOfDataDrivenTypes() throws Exception {
        // 1000 more examples: the type takes two pages
        File examples = new File(store, "artifacts/exampleArtifact");
        File e1 = new File(examples, "c0a80009-0000-4000-8000-000000000901.xml");
        for (int i = 0; i < 1000; i++) {
            // Copies are named 1 followed by an 11-digit index; for i = 7 the last segment is
            // 100000000007.
            FileUtils.copyFile(e1, new File(examples, String.format("c0a80009-0000-4000-8000-1%011d.xml", i)));
        }

        // Without -m, only the refresh of artifacts of data-driven types runs.
        assertEquals(0, run("-i", image.getPath()));

        List<String> lines = FileUtils.readLines(new File(store, "updates.log"), "UTF-8");
        Set<String> updated = new TreeSet<String>();
        for (String line : lines) {
            // Every line must end the same way: an in-place update by admin, with the lock handler
            // disabled and BEAN_ID set to itself.
            assertTrue(line, line.endsWith(" in place by admin; disabled event handlers "
                    + "[platform.lifecycle.lockArtifactHandler], values {" + MigrationImport.BEAN_ID + "="
                    + MigrationImport.BEAN_ID + "}"));
            // Takes the type/file part between "updated artifact " and " in place".
            updated.add(line.substring("updated artifact ".length(), line.indexOf(" in place")));
        }
        Set<String> expected = new TreeSet<String>();
        for (String type : new String[] { "exampleArtifact", "personArtifact" }) {
            for (String name : new File(store, "artifacts/" + type).list()) {
                expected.add(type + "/" + name);
            }
        }
        // 1000 copies plus 4 original files across both types.
        assertEquals(1004, expected.size());
        assertEquals(expected, updated);
        // A set would hide repeats, so the line count must also match, which shows each artifact
        // is updated only once.
        assertEquals(expected.size(), lines.size());
    }

    @Test
    public void errorPaths() throws Exception {
        // without -i
        assertEquals(1, run("-m", "exampleStages"));
        // A missing required option makes the run log the parser's message and return 1.
        assertTrue(logged.toString(), logged.contains("Missing required option: i"));

        try {
            // A store folder is not an image, and the IllegalArgumentException escapes _main
            // rather than becoming an exit code.
            run("-i", store.getPath());
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("not an image directory", e.getMessage());
        }

        // a taxonomy the image lacks is skipped; the refresh goes on
        assertEquals(0, run("-i", image.getPath(), "-m", "noSuchTaxonomy"));
        // The missing taxonomy is only logged; the run still returns 0.
        assertTrue(logged.toString(), logged.contains("Taxonomy noSuchTaxonomy not found"));
        assertTrue(updates().contains("updated artifact personArtifact/"));

        // a failed update fails the run, the other artifacts are still refreshed
        new File(store, "updates.log").delete();
        // A malformed document that the update cannot parse.
        FileUtils.writeStringToFile(new File(store, "artifacts/exampleArtifact/broken.xml"), "<broken", "UTF-8");
        assertEquals(1, run("-i", image.getPath()));
        assertTrue(updates().contains("updated artifact personArtifact/"));
        // A later example artifact is still updated after the broken one fails.
        assertTrue(updates().contains("updated artifact exampleArtifact/c0a80009-0000-4000-8000-000000000903.xml"));
    }

    private int run(String... args) {
        // A new instance for each run, so no state carries over between calls.
        return new MigrationImport()._main(args);
    }

    private String updates() throws IOException {
        // Reads the whole log; it throws if the run never wrote one.
        return FileUtils.readFileToString(new File(store, "updates.log"), "UTF-8");
    }
}
