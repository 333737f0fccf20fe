// Stand-in for the platform's SDM reflection API: the artifact type categorization of the current model.
package com.systinet.platform.sdm;

import java.util.ArrayList;

import com.hp.systinet.repository.sdm.SdmModel;
import com.hp.systinet.repository.sdm.desc.ArtifactDescriptor;
import com.hp.systinet.repository.structures.FileLocationHolder;
import com.systinet.platform.RepositoryException;

public class SdmReflection {

    private static final SdmReflection instance = new SdmReflection();

    private SdmModel model;

    public static SdmReflection getInstance() {
        return instance;
    }

    /**
     * Reads the current model, from the same place as META-INF/modelContext.xml does.
     */
    public void init() {
        try {
            model = new SdmModel(new FileLocationHolder("sdmconfig.ng.location", "/sdm-current/sdmConfig-ng.xml"));
        } catch (Exception e) {
            throw new RepositoryException("The SDM model cannot be read", e);
        }
    }

    /**
     * The categories of the artifact type and of the types it extends that have a URI, the most
     * general first.
     *
     * @return the categories, or null if the model has no such artifact type
     */
    public ArrayList<TaxonomyCategory> getArtifactCategorizationForLocalName(String localName) {
        ArtifactDescriptor desc = model.getArtifactDescriptor(localName);
        if (desc == null) {
            return null;
        }
        ArrayList<TaxonomyCategory> ret = new ArrayList<TaxonomyCategory>();
        for (; desc != null; desc = desc.getExtendedArtifactDescriptor()) {
            if (desc.getUri() != null) {
                TaxonomyCategory category = new TaxonomyCategory();
                category.taxonomyUri = model.getArtifactTypeTaxonomy();
                category.name = desc.getLabel();
                category.value = desc.getUri();
                ret.add(0, category);
            }
        }
        return ret;
    }

    /**
     * A category of a taxonomy: its key name and key value.
     */
    public static class TaxonomyCategory {

        public String taxonomyUri;

        public String name;

        public String value;
    }
}
