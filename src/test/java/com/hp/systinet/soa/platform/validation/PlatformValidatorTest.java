/*
 * Migrates the sample image once, then runs the Spring context's PlatformValidator over fresh
 * copies of the result, some with an assertion descriptor that breaks one rule. validate hooks a
 * handler onto the validators' parent logger, collects the warning and error messages logged
 * during one validation, asserts the verdict and returns the messages for the tests to match. The
 * @BeforeClass migration must run before any copy is taken, and every test edits only its own
 * copy.
 */
package com.hp.systinet.soa.platform.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hp.systinet.soa.platform.SampleImage;
import com.hp.systinet.soa.platform.migration.ArchiveFileFactory;

import java.io.File;
import java.io.IOException;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The platform validator of the project's context on the migrated sample image, and on copies of it
 * broken on purpose.
 */
public class PlatformValidatorTest {

    /**
     * Relative to an image's root; the expected messages show it both with and without a leading
     * slash.
     */
    private static final String META = "platform/collections/meta/";

    /** Parent of the validators' loggers (commons-logging goes to java.util.logging here). */
    private static final Logger LOG = Logger.getLogger("com.hp.systinet.soa.platform.validation");

    /**
     * A class rule, so the folder holds the migrated image and every copy for the whole class and
     * is deleted after the last test.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The migrated image, the source of every copy(); tests change only copies of it.
     */
    private static File migrated;

    private static SampleImage.Run run;

    /**
     * Runs once, before any test.
     */
    @BeforeClass
    public static void migrate() throws IOException {
        migrated = SampleImage.copy(tmp);
        run = SampleImage.migrate(migrated.getPath());
    }

    @Test
    public void migratedSampleImageIsValid() throws IOException {
        // The migration's error output is the failure message, so a nonzero exit shows why.
        assertEquals(run.err, 0, run.exit);
        File image = copy();
        // with the assertion that the cases below break, in its valid form
        addAssertion(image, "/assertions/", "/docs/a1.xml", "");

        // Nothing at WARNING or above may be logged, so the expected text is empty.
        assertEquals("", validate(image, true));
    }

    // LocationValidator

    @Test
    public void relativeLocation() throws IOException {
        File image = copy();
        // Only the leading slash is missing, so only the location rule fails.
        addAssertion(image, "/assertions/", "docs/a1.xml", "");

        String logged = validate(image, false);
        // This validator names the file by its image path with a leading slash.
        assertTrue(logged, logged.contains("/" + META + "collections/assertions/documents/xml/broken is not valid (LocationValidator):"));
        assertTrue(logged, logged.contains("Location docs/a1.xml is not valid: not absolute"));
    }

    @Test
    public void locationWithTrailingSeparator() throws IOException {
        File image = copy();
        // Absolute, but ending with the separator.
        addAssertion(image, "/assertions/", "/docs/", "");

        String logged = validate(image, false);
        assertTrue(logged, logged.contains("(LocationValidator):"));
        assertTrue(logged, logged.contains("Location /docs/ is not valid: ends with a separator"));
    }

    // ArtifactDescriptorValidator

    @Test
    public void collectionNotMatchingFolder() throws IOException {
        File image = copy();
        // The descriptor sits under collections/assertions but claims /tools/, so the collection
        // check fails while the location stays valid.
        addAssertion(image, "/tools/", "/docs/a1.xml", "");

        String logged = validate(image, false);
        assertTrue(logged, logged.contains("File " + META + "collections/assertions/documents/xml/broken is not valid (ArtifactDescriptorValidator):"));
        assertTrue(logged, logged.contains("Collection mismatch: expected assertions, found /tools/, model says assertions"));
    }

    @Test
    public void elementNotInSchema() throws IOException {
        File image = copy();
        addAssertion(image, "/assertions/", "/docs/a1.xml", "<p:email>a@example.com</p:email>");

        String logged = validate(image, false);
        assertTrue(logged, logged.contains("(ArtifactDescriptorValidator):"));
        // broken:15: is the file name and line of that p:email element.
        assertTrue(logged, logged.contains("broken:15:") && logged.contains("email@http://systinet.com/2005/05/soa/model/property"));
    }

    // PlatformValidator

    @Test
    public void collectionWithoutMetaFolder() throws IOException {
        File image = copy();
        // Appends to the collection names a collection with no folder under META; the exact match
        // means this is the only message logged.
        FileUtils.writeStringToFile(new File(image, META + "collection.names.properties"), "\nghosts=ghosts\n", "UTF-8", true);

        assertEquals("Collection ghosts has no meta folder\n", validate(image, false));
    }

    @Test
    public void noValidatorsConfigured() throws IOException {
        File image = copy();
        // Broken twice, by a wrong collection and a relative location.
        addAssertion(image, "/tools/", "docs/a1.xml", "");
        ClassPathXmlApplicationContext ctx = SampleImage.context();
        try {
            // Built directly rather than from the context, with only its archive file factory set;
            // the image still comes out valid.
            PlatformValidator validator = new PlatformValidator();
            validator.setArchiveFileFactory(ctx.getBean(ArchiveFileFactory.class));
            assertTrue(validator.validate(image));
        } finally {
            ctx.close();
        }
    }

    /**
     * Each call gives a new folder under tmp, so one test's edits never reach another.
     */
    private static File copy() throws IOException {
        File image = tmp.newFolder();
        FileUtils.copyDirectory(migrated, image);
        return image;
    }

    /**
     * Adds an assertion, /assertions/broken, with the given collection, location and extra
     * descriptor content.
     */
    private static void addAssertion(File image, String collection, String location, String extra) throws IOException {
        File dir = new File(image, META + "collections/assertions");
        FileUtils.writeStringToFile(new File(dir, "documents/xml/broken"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<r:meta xmlns:r=\"http://systinet.com/2005/05/repository\">\n"
                + "  <r:path>/assertions/broken</r:path>\n"
                + "  <r:collection>" + collection + "</r:collection>\n"
                + "  <r:uuid>c0a80007-0000-4000-8000-000000000701</r:uuid>\n"
                + "  <r:revision><r:number>1</r:number><r:timestamp>2008-05-01T10:00:00.000Z</r:timestamp></r:revision>\n"
                + "  <r:type>text/xml</r:type>\n"
                + "  <r:extensions>\n"
                + "    <r:descriptor>\n"
                + "      <a:assertionArtifact xmlns:a=\"http://systinet.com/2005/05/soa/model/artifact\"\n"
                + "          xmlns:g=\"http://systinet.com/2005/05/soa/model/propertyGroup\"\n"
                + "          xmlns:p=\"http://systinet.com/2005/05/soa/model/property\">\n"
                + "        <g:nameGroup><p:name>Broken</p:name></g:nameGroup>\n"
                + "        <p:location>" + location + "</p:location>\n"
                + "        " + extra + "\n"
                + "      </a:assertionArtifact>\n"
                + "    </r:descriptor>\n"
                + "  </r:extensions>\n"
                + "</r:meta>\n", "UTF-8");
        // The leading newline keeps the entry on a line of its own when the existing file does not
        // end with one; true appends instead of overwriting.
        FileUtils.writeStringToFile(new File(dir, "document.names.properties"), "\nbroken=broken.xml\n", "UTF-8", true);
        FileUtils.writeStringToFile(new File(image, META + "collection.names.properties"), "\nassertions=assertions\n", "UTF-8", true);
    }

    /**
     * Validates the image with the context's validator, asserts the result and returns the warnings
     * and errors logged, one a line.
     */
    private static String validate(File image, boolean valid) {
        // Final, so the anonymous handler can reach it.
        final StringBuilder logged = new StringBuilder();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                // Only WARNING and SEVERE records are kept; getMessage gives the raw message
                // without parameter substitution.
                if (record.getLevel().intValue() >= Level.WARNING.intValue()) {
                    logged.append(record.getMessage()).append('\n');
                }
            }

            public void flush() {
            }

            public void close() {
            }
        };
        // Records of the validators' child loggers reach the handlers of this parent logger.
        LOG.addHandler(handler);
        ClassPathXmlApplicationContext ctx = SampleImage.context();
        try {
            // The log is the assertion message, so a wrong verdict shows what was reported.
            assertEquals(logged.toString(), valid, ctx.getBean(PlatformValidator.class).validate(image));
        } finally {
            ctx.close();
            // Removed in finally so the next validation does not also write into this test's
            // builder.
            LOG.removeHandler(handler);
        }
        return logged.toString();
    }
}
