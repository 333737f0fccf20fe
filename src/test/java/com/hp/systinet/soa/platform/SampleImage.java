package com.hp.systinet.soa.platform;

import com.hp.systinet.soa.platform.migration.PlatformMigrator;
import com.hp.systinet.soa.tools.image.Migrate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import org.apache.commons.io.FileUtils;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Test support: scratch copies of the sample image that the build lays out under target/sample-image,
 * the project's Spring context, and runs of the image tool.
 */
public class SampleImage {

    public static final String CONTEXT = "com/hp/systinet/soa/platform/migration/migrationContext.xml";

    /**
     * A platform migration points these at the old model of its image; a context created later in
     * the same JVM would read that model instead of the current one.
     */
    private static final String[] MODEL_PROPERTIES = {"sdmconfig.ng.location",
            "com.hp.systinet.soa.filelocationholder.collectionMappingLocation.file",
            "com.hp.systinet.soa.filelocationholder.legacySdmConfigLocation.file",
            "propertytypes.location", "logical.hierarchy.location"};

    /**
     * What a run of the image tool gave: its exit status and what it printed.
     */
    public static class Run {
        public int exit;
        public String out;
        public String err;
    }

    /**
     * Copies the sample image into a new folder of the given temporary folder.
     */
    public static File copy(TemporaryFolder tmp) throws IOException {
        File image = tmp.newFolder("image");
        FileUtils.copyDirectory(new File("target/sample-image"), image);
        return image;
    }

    /**
     * The project's context with the current model; the caller closes it.
     */
    public static ClassPathXmlApplicationContext context() {
        clearModelProperties();
        return new ClassPathXmlApplicationContext(CONTEXT);
    }

    /**
     * The platform migrator of the context, initialised as the image tool does it.
     */
    public static PlatformMigrator platformMigrator(ApplicationContext ctx, Migrate.Options options) {
        PlatformMigrator migrator = ctx.getBean(PlatformMigrator.class);
        migrator.init(options);
        return migrator;
    }

    /**
     * Runs the image tool with the given command line.
     */
    public static Run migrate(String... args) {
        clearModelProperties();
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
        Run run = new Run();
        try {
            System.setOut(new PrintStream(outBytes, true));
            System.setErr(new PrintStream(errBytes, true));
            run.exit = Migrate.run(args);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        run.out = outBytes.toString();
        run.err = errBytes.toString();
        return run;
    }

    private static void clearModelProperties() {
        for (String property : MODEL_PROPERTIES) {
            System.clearProperty(property);
        }
    }
}
