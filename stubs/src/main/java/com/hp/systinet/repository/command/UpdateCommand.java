// Stand-in for the repository server's UpdateCommand: the artifact to write back and whether to write it in place.
package com.hp.systinet.repository.command;

import com.hp.systinet.repository.sdm.ArtifactBase;

public class UpdateCommand {

    private ArtifactBase artifact;

    private boolean updateInPlace;

    public ArtifactBase getArtifact() {
        return artifact;
    }

    public void setArtifact(ArtifactBase artifact) {
        this.artifact = artifact;
    }

    public boolean isUpdateInPlace() {
        return updateInPlace;
    }

    public void setUpdateInPlace(boolean updateInPlace) {
        this.updateInPlace = updateInPlace;
    }
}
