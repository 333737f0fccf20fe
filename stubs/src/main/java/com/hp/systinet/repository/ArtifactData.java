// Stand-in for the repository server's artifact data: the stored data document of one artifact.
package com.hp.systinet.repository;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ArtifactData {

    private final File file;

    ArtifactData(File file) {
        this.file = file;
    }

    /**
     * Opens the document; the caller closes the stream.
     */
    public InputStream getInputStream() throws IOException {
        return new FileInputStream(file);
    }
}
