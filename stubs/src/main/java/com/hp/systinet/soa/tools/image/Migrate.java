// Stand-in for the image tool's Migrate: the command line program that migrates an image in place.
package com.hp.systinet.soa.tools.image;

import com.hp.systinet.soa.tools.image.migration.MigrationException;
import com.hp.systinet.soa.tools.image.migration.Migrator;
import com.hp.systinet.soa.tools.image.validation.Validator;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.ParseException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Migrates an image directory in place:
 * <pre>
 * Migrate [options] IMAGE_DIR [TASK ...]
 * </pre>
 * The Migrator and Validator beans come from the Spring context {@value #CONTEXT}. The options are
 * -h/--help (prints the options and the recognized tasks) and those that the migrators offer; each
 * given option goes to {@link Options#ext} under its short name, with its argument as value, or
 * Boolean.TRUE when it takes none. TASK names after IMAGE_DIR select tasks by their short names
 * ({@link Options#requestedTasks}); with none, every task runs.
 * <p>
 * Each migrator interested in the image gets init, all of them before the first migrates, so that
 * a bad option stops the run before the image changes; then each gets preValidate and migrate
 * (skipped when pre-validation fails). Migrators of the whole image (without
 * {@link Migrator.ImageDirectory}) run before those of one image directory. Then every Validator
 * checks the image. The exit status is 0 only when all of them succeeded.
 */
public class Migrate {

    private static final Log log = LogFactory.getLog(Migrate.class);

    private static final String CONTEXT = "com/hp/systinet/soa/platform/migration/migrationContext.xml";

    private static final String USAGE = "Migrate [options] IMAGE_DIR [TASK ...]";

    /**
     * What the command line asks of the migrators.
     */
    public static class Options {
        /** Given options by short name: the option's argument, or Boolean.TRUE for a flag. */
        public Map<String, Object> ext = new HashMap<String, Object>();

        /** Short names of the selected tasks; null when none was selected (all tasks run). */
        public Set<String> requestedTasks;
    }

    public static void main(String[] args) {
        System.exit(run(args));
    }

    /**
     * Runs the program and returns its exit status.
     */
    public static int run(String[] args) {
        ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext(CONTEXT);
        try {
            return run(ctx, args);
        } catch (MigrationException e) {
            System.err.println(e.getMessage());
            return 1;
        } finally {
            ctx.close();
        }
    }

    private static int run(ApplicationContext ctx, String[] args) {
        List<Migrator> migrators = new ArrayList<Migrator>(ctx.getBeansOfType(Migrator.class).values());
        // stable sort: otherwise the order of the context stays
        Collections.sort(migrators, new Comparator<Migrator>() {
            public int compare(Migrator m1, Migrator m2) {
                return rank(m1) - rank(m2);
            }
        });

        org.apache.commons.cli.Options cliOptions = new org.apache.commons.cli.Options();
        cliOptions.addOption("h", "help", false, "print this help and the recognized tasks");
        List<Option> migratorOptions = new ArrayList<Option>();
        Map<String, String> tasks = new TreeMap<String, String>();
        for (Migrator migrator : migrators) {
            for (Option option : migrator.getRecognizedOptions()) {
                cliOptions.addOption(option);
                migratorOptions.add(option);
            }
            tasks.putAll(migrator.getRecognizedTasks());
        }

        CommandLine cmd;
        try {
            cmd = new GnuParser().parse(cliOptions, args);
        } catch (ParseException e) {
            System.err.println(e.getMessage());
            printHelp(cliOptions, tasks);
            return 1;
        }
        if (cmd.hasOption("h")) {
            printHelp(cliOptions, tasks);
            return 0;
        }

        String[] rest = cmd.getArgs();
        if (rest.length == 0) {
            System.err.println("No image directory given.");
            printHelp(cliOptions, tasks);
            return 1;
        }
        File imageRoot = new File(rest[0]).getAbsoluteFile();
        if (!imageRoot.isDirectory()) {
            System.err.println("Image directory " + imageRoot + " does not exist.");
            return 1;
        }

        Options options = new Options();
        for (Option option : migratorOptions) {
            if (cmd.hasOption(option.getOpt())) {
                options.ext.put(option.getOpt(), option.hasArg() ? cmd.getOptionValue(option.getOpt()) : Boolean.TRUE);
            }
        }
        if (rest.length > 1) {
            options.requestedTasks = new HashSet<String>(Arrays.asList(rest).subList(1, rest.length));
        }

        List<Migrator> interested = new ArrayList<Migrator>();
        for (Migrator migrator : migrators) {
            if (migrator.isInterested(imageRoot)) {
                migrator.init(options);
                interested.add(migrator);
            }
        }
        boolean success = true;
        for (Migrator migrator : interested) {
            String name = migrator.getClass().getName();
            log.info("Running " + name + " on " + imageRoot);
            if (!migrator.preValidate(imageRoot)) {
                log.error("Pre-validation by " + name + " failed, its migration is skipped");
                success = false;
            } else if (!migrator.migrate(imageRoot)) {
                log.error("Migration by " + name + " failed");
                success = false;
            }
        }
        for (Validator validator : ctx.getBeansOfType(Validator.class).values()) {
            log.info("Running " + validator.getClass().getName() + " on " + imageRoot);
            if (!validator.validate(imageRoot)) {
                log.error("Validation by " + validator.getClass().getName() + " failed");
                success = false;
            }
        }

        if (success) {
            System.out.println("Image " + imageRoot + " migrated.");
            return 0;
        }
        System.err.println("Migration of image " + imageRoot + " failed.");
        return 1;
    }

    private static int rank(Migrator migrator) {
        return migrator.getClass().getAnnotation(Migrator.ImageDirectory.class) == null ? 0 : 1;
    }

    private static void printHelp(org.apache.commons.cli.Options cliOptions, Map<String, String> tasks) {
        new HelpFormatter().printHelp(USAGE, cliOptions);
        System.out.println("Tasks (TASK; all run when none is given):");
        for (Map.Entry<String, String> task : tasks.entrySet()) {
            System.out.println("  " + task.getKey() + " - " + task.getValue());
        }
    }
}
