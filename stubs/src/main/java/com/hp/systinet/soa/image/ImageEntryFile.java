// Stand-in for the image library's ImageEntryFile: one file of an image directory.
package com.hp.systinet.soa.image;

import java.io.File;

public class ImageEntryFile {

    private final File file;

    public ImageEntryFile(File file) {
        this.file = file;
    }

    public String getName() {
        return file.getName();
    }

    public File getFile() {
        return file;
    }
}
