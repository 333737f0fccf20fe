// Stand-in for the SDM tools' naming strategy: the SDM name of the artifact type with a given type URI.
package com.hp.systinet.soa.tools.sdm.namingstrategy;

import com.hp.systinet.repository.sdm.ArtifactRegistry;
import com.hp.systinet.repository.sdm.desc.ArtifactDescriptor;

public class SdmNamingStrategy {

    private ArtifactRegistry artifactRegistry;

    public void setArtifactRegistry(ArtifactRegistry artifactRegistry) {
        this.artifactRegistry = artifactRegistry;
    }

    /**
     * @param uri artifact type URI, e.g. urn:com:systinet:soa:model:artifacts:system:tool
     * @return the SDM name of the type, or null if the model has no type with that URI
     */
    public String getArtifactName(String uri) {
        for (ArtifactDescriptor desc : artifactRegistry.enumerateArtifactDescriptors()) {
            if (uri.equals(desc.getUri())) {
                return desc.getSdmName();
            }
        }
        return null;
    }
}
