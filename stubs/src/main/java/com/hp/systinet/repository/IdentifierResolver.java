// Stand-in for the repository server's IdentifierResolver: finds the uuid of the artifact stored under a repository path.
package com.hp.systinet.repository;

import com.hp.systinet.repository.sdm.properties.Uuid;

import java.io.File;
import java.io.IOException;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;

public class IdentifierResolver {

    private static final String XPATH_PATH = "declare namespace r='http://systinet.com/2005/05/repository' r:meta/r:path";

    private RepositoryService repositoryService;

    public void setRepositoryService(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    /**
     * Returns the uuid of the stored artifact whose r:path is the given path, e.g. /taxonomies/stages.
     */
    public Uuid getArtifactUuid(String path) throws IOException, XmlException {
        for (File file : repositoryService.listArtifactFiles(null)) {
            XmlObject[] paths = XmlObject.Factory.parse(file).selectPath(XPATH_PATH);
            if (paths.length > 0 && path.equals(paths[0].newCursor().getTextValue().trim())) {
                return new Uuid(repositoryService.uuidOf(file));
            }
        }
        throw new IllegalArgumentException("No artifact at " + path + " in the repository");
    }
}
