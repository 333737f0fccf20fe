// Stand-in for the repository server's ArtifactRegistry: the artifact types of a model.
package com.hp.systinet.repository.sdm;

import java.util.List;

import com.hp.systinet.repository.sdm.desc.ArtifactDescriptor;

public interface ArtifactRegistry {

    List<ArtifactDescriptor> enumerateArtifactDescriptors();

    /**
     * @return the artifact type, or null if the model has none of that name
     */
    ArtifactDescriptor getArtifactDescriptor(String sdmName);
}
