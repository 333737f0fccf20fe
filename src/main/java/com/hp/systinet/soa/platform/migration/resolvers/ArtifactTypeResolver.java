/*
 * Selects artifact documents whose SDM type name equals a configured name. resolveArchiveFiles
 * maps the name to a collection through ModelSupport and lists that collection's XML documents
 * from the head area, the revisions area, or both. archiveFileMatches parses a file, caches its
 * UUID and type when the file has an index registry, and compares the artifact's SDM name.
 */
package com.hp.systinet.soa.platform.migration.resolvers;

import com.hp.systinet.soa.platform.migration.ArchiveFile;
import com.hp.systinet.soa.platform.migration.InputResolver;
import com.hp.systinet.soa.platform.migration.impl.MigrationXmlUtils;
import com.hp.systinet.soa.platform.model.ModelSupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.xmlbeans.XmlObject;

public class ArtifactTypeResolver implements InputResolver {

    private ModelSupport modelSupport;
    private String artifactSdmName;
    private boolean head;
    private boolean history;

    public ArtifactTypeResolver(ModelSupport modelSupport, String artifactSdmName) {
        // By default only current documents are listed, without history.
        this(modelSupport, artifactSdmName, true, false);
    }

    public ArtifactTypeResolver(ModelSupport modelSupport, String artifactSdmName, boolean head, boolean history) {
        this.modelSupport = modelSupport;
        this.artifactSdmName = artifactSdmName;
        this.head = head;
        this.history = history;
    }

    public boolean archiveFileMatches(ArchiveFile sourceFile) {
        XmlObject instance = sourceFile.parseAsXml();

        // A file without an index registry is still matched; only the caching step is skipped.
        if (sourceFile.getIndexRegistry() != null) {
            sourceFile.getIndexRegistry().cacheArtifactUuidAndType(instance);
        }
        
        // equals is called on the configured name, so a null name extracted from the instance
        // simply yields false.
        return artifactSdmName.equals(MigrationXmlUtils.getArtifactSdmName(instance));
    }

    public List<ArchiveFile> resolveArchiveFiles(ArchiveFile platformRoot) {
        String colName = modelSupport.getCollectionName(artifactSdmName);

        // A type that maps to no collection resolves to an immutable empty list.
        if (colName == null)
            return Collections.emptyList();

        List<ArchiveFile> ret = new ArrayList<ArchiveFile>();

        if (head)
            ret.addAll(platformRoot.getPath("collections", "meta", "collections", colName, "documents", "xml").listFiles());

        // History documents sit under the revisions tree, which mirrors the head layout; when both
        // flags are set, head files come first in the result.
        if (history)
            ret.addAll(platformRoot.getPath("collections", "revisions", "collections", "meta", "collections", colName, "documents", "xml").listFiles());

        return ret;
    }


    public String toString() {
        return "ArtifactTypeResolver: artifactSdmName = "+artifactSdmName+"; head = "+head+"; history = "+history;
    }
}
