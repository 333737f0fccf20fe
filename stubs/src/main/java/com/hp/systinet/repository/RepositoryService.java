// Stand-in for the repository server's RepositoryService: a small store of artifact documents in the folder that a system property names.
package com.hp.systinet.repository;

import com.hp.systinet.persistence.dao.selection.Pagination;
import com.hp.systinet.repository.command.FindCommand;
import com.hp.systinet.repository.command.UpdateCommand;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.security.auth.SecurityContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;

/**
 * The store is the folder named by the system property <code>repository.store</code>:
 * <pre>
 * artifacts/SDM_NAME/UUID.xml  one artifact document per file, in the folder of its artifact
 *                              type's SDM name, named by its uuid. It has the form of the
 *                              artifact documents of an image: root element r:meta (namespace
 *                              http://systinet.com/2005/05/repository) with r:path, the artifact's
 *                              path in the repository, e.g. /taxonomies/stages.
 * data/UUID.xml                the data document of the artifact with that uuid, if it has one.
 *                              For a taxonomyArtifact it is the taxonomy document (see
 *                              TaxonomyService).
 * updates.log                  a line is appended for every artifact or taxonomy written back.
 * </pre>
 * Artifacts are found in the order of their file names.
 */
public class RepositoryService {

    public static final String STORE_PROPERTY = "repository.store";

    private static final Log log = LogFactory.getLog(RepositoryService.class);

    private final RepositoryCallContext callContext = new RepositoryCallContext();

    public RepositoryCallContext getRepositoryCallContext() {
        return callContext;
    }

    /**
     * Returns the page of the command's artifact type that its paging selects.
     */
    public List<ArtifactBase> findArtifacts(FindCommand command) {
        List<File> files = listArtifactFiles(command.getSdmName());
        Pagination paging = command.getPaging();
        int first = Math.min(paging.getFirst(), files.size());
        int last = Math.min(first + paging.getCount(), files.size());
        List<ArtifactBase> ret = new ArrayList<ArtifactBase>();
        for (File file : files.subList(first, last)) {
            ret.add(new ArtifactBase(uuidOf(file), file));
        }
        return ret;
    }

    /**
     * Writes the stored document of the command's artifact back and notes it in updates.log.
     */
    public void updateArtifact(UpdateCommand command) {
        File file = command.getArtifact().getFile();
        try {
            XmlObject.Factory.parse(file).save(file);
        } catch (XmlException e) {
            throw new IllegalStateException("Cannot parse artifact " + file, e);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot rewrite artifact " + file, e);
        }
        trace("updated artifact " + file.getParentFile().getName() + "/" + file.getName()
                + (command.isUpdateInPlace() ? " in place" : ""));
    }

    public ArtifactData getArtifactData(Uuid uuid) {
        File file = getDataFile(uuid.toString());
        if (!file.isFile()) {
            throw new IllegalArgumentException("No data of artifact " + uuid + " in the repository");
        }
        return new ArtifactData(file);
    }

    File getDataFile(String uuid) {
        return new File(new File(getStoreDir(), "data"), uuid + ".xml");
    }

    /**
     * The artifact documents of one type, or of all types for a null SDM name, sorted by name.
     */
    List<File> listArtifactFiles(String sdmName) {
        File artifactsDir = new File(getStoreDir(), "artifacts");
        File[] typeDirs = sdmName == null ? artifactsDir.listFiles() : new File[] { new File(artifactsDir, sdmName) };
        List<File> ret = new ArrayList<File>();
        if (typeDirs != null) {
            for (File typeDir : typeDirs) {
                File[] files = typeDir.listFiles();
                if (files != null) {
                    Arrays.sort(files);
                    for (File file : files) {
                        if (file.getName().endsWith(".xml")) {
                            ret.add(file);
                        }
                    }
                }
            }
        }
        return ret;
    }

    String uuidOf(File artifactFile) {
        return artifactFile.getName().substring(0, artifactFile.getName().length() - ".xml".length());
    }

    /**
     * Appends a line to updates.log with the user and the call context.
     */
    void trace(String what) {
        SecurityContext user = SecurityContext.getCurrent();
        String line = what + " by " + (user == null ? "nobody" : user.getUserName()) + "; " + callContext;
        log.debug(line);
        try {
            FileUtils.writeStringToFile(new File(getStoreDir(), "updates.log"), line + "\n", "UTF-8", true);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write updates.log", e);
        }
    }

    private File getStoreDir() {
        String dir = System.getProperty(STORE_PROPERTY);
        if (dir == null || !new File(dir).isDirectory()) {
            throw new IllegalStateException("System property " + STORE_PROPERTY + " must name the repository folder, not "
                    + dir);
        }
        return new File(dir);
    }
}
