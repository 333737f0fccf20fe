// Stand-in for the repository server's TaxonomyService: reads and writes the taxonomy documents of the repository stand-in's store.
package com.hp.systinet.repository;

import com.hp.systinet.repository.sdm.properties.Uuid;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;

/**
 * A taxonomy document is the data document of a taxonomyArtifact. Its root element has a tModel
 * child whose tModelKey attribute is the taxonomy key, and a validation/categories child holding
 * the category elements (keyName, keyValue and disabled attributes). Elements are matched by
 * local name only.
 */
public class TaxonomyService {

    private RepositoryService repositoryService;

    public void setRepositoryService(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    public String getTaxonomyArtifactKey(Uuid uuid) throws IOException, XmlException {
        String key = readKey(repositoryService.getDataFile(uuid.toString()));
        if (key == null) {
            throw new IllegalArgumentException("Artifact " + uuid + " has no taxonomy document with a tModelKey");
        }
        return key;
    }

    /**
     * Replaces the document of the stored taxonomy with the given key.
     */
    public void updateTaxonomy(String taxonomyKey, InputStream taxonomy) throws IOException, XmlException {
        XmlObject document = XmlObject.Factory.parse(taxonomy);
        for (File artifact : repositoryService.listArtifactFiles("taxonomyArtifact")) {
            File file = repositoryService.getDataFile(repositoryService.uuidOf(artifact));
            if (taxonomyKey.equals(readKey(file))) {
                document.save(file);
                repositoryService.trace("updated taxonomy " + taxonomyKey + " in data/" + file.getName());
                return;
            }
        }
        throw new IllegalArgumentException("No taxonomy " + taxonomyKey + " in the repository");
    }

    private String readKey(File file) throws IOException, XmlException {
        if (!file.isFile()) {
            return null;
        }
        XmlCursor cursor = XmlObject.Factory.parse(file).newCursor();
        cursor.toFirstContentToken();
        for (boolean next = cursor.toFirstChild(); next; next = cursor.toNextSibling()) {
            if ("tModel".equals(cursor.getName().getLocalPart())) {
                return cursor.getAttributeText(new QName("", "tModelKey"));
            }
        }
        return null;
    }
}
