// Stand-in for the image tool's MigratorAbstract: defaults for a Migrator that has no options, tasks or pre-validation.
package com.hp.systinet.soa.tools.image.migration;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.Option;

public abstract class MigratorAbstract implements Migrator {

    /**
     * Interested when the image has the directory named by {@link Migrator.ImageDirectory}, or
     * always when the class has no such annotation.
     */
    public boolean isInterested(File imageRootDir) {
        ImageDirectory dir = getClass().getAnnotation(ImageDirectory.class);
        return dir == null || new File(imageRootDir, dir.value()).isDirectory();
    }

    public List<Option> getRecognizedOptions() {
        return new ArrayList<Option>();
    }

    public Map<String, String> getRecognizedTasks() {
        return new HashMap<String, String>();
    }

    public boolean preValidate(File imageRootDir) {
        return true;
    }
}
