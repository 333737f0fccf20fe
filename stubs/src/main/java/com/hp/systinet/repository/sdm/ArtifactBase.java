// Stand-in for the repository server's ArtifactBase: one stored artifact, known by its UUID and its file.
package com.hp.systinet.repository.sdm;

import java.io.File;

public class ArtifactBase {

    private final String uuid;

    private final File file;

    public ArtifactBase(String uuid, File file) {
        this.uuid = uuid;
        this.file = file;
    }

    public String get_uuid() {
        return uuid;
    }

    public File getFile() {
        return file;
    }
}
