// Stand-in for the repository server's FileLocationHolder: a class path resource that a system property can replace by a file.
package com.hp.systinet.repository.structures;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class FileLocationHolder {

    private final String file;

    private final String resource;

    /**
     * The system property is read here, once, so a later change or removal of it does not move
     * the location.
     *
     * @param fileProperty name of the system property that may hold a file path
     * @param resource class path resource used when the property is unset
     */
    public FileLocationHolder(String fileProperty, String resource) {
        this.file = System.getProperty(fileProperty);
        this.resource = resource;
    }

    /**
     * Opens the location; the caller closes the stream.
     */
    public InputStream getInputStream() throws IOException {
        if (file != null) {
            return new FileInputStream(file);
        }
        InputStream in = FileLocationHolder.class.getResourceAsStream(resource);
        if (in == null) {
            throw new FileNotFoundException("class path resource " + resource);
        }
        return in;
    }
}
