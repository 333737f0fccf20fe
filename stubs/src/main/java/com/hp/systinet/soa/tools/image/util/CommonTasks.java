// Stand-in for the image tool's CommonTasks: file-system helpers.
package com.hp.systinet.soa.tools.image.util;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class CommonTasks {

    /**
     * Deletes the directory with everything in it; a directory that does not exist is left alone.
     */
    public static void deleteDirectory(File dir) {
        try {
            FileUtils.deleteDirectory(dir);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot delete directory " + dir.getAbsolutePath(), e);
        }
    }
}
