// Stand-in for the image tool's Migrator: a bean that migrates (a part of) an image in place.
package com.hp.systinet.soa.tools.image.migration;

import com.hp.systinet.soa.tools.image.Migrate;

import java.io.File;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.Option;

public interface Migrator {

    /**
     * Names the image subdirectory that a migrator works on; the migrator is interested in an
     * image only when that directory exists.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    @interface ImageDirectory {
        String value();
    }

    boolean isInterested(File imageRootDir);

    /** Command line options this migrator reads from {@link Migrate.Options#ext}. */
    List<Option> getRecognizedOptions();

    /** Task short names (keys) with their descriptions that can be selected on the command line. */
    Map<String, String> getRecognizedTasks();

    void init(Migrate.Options options);

    boolean preValidate(File imageRootDir);

    boolean migrate(File imageRootDir);
}
