/*
 * Selects artifact documents by type URI rather than by SDM type name. Candidate files come from
 * the collection that ModelSupport maps artifactSdmName to, taken from the head area, the
 * revisions area, or both. archiveFileMatches parses each file and caches its UUID and type in the
 * injected index registry when one is present. It accepts the file when the artifact's list of
 * type URIs contains artifactTypeUri. The SDM name only chooses where to look; the URI decides the
 * match.
 */
package com.hp.systinet.soa.platform.migration.resolvers;

import com.hp.systinet.soa.platform.migration.ArchiveFile;
import com.hp.systinet.soa.platform.migration.ArchiveFileFactory;
import com.hp.systinet.soa.platform.migration.InputResolver;
import com.hp.systinet.soa.platform.migration.impl.MigrationXmlUtils;
import com.hp.systinet.soa.platform.migration.index.IndexRegistry;
import com.hp.systinet.soa.platform.model.ModelSupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.xmlbeans.XmlObject;

/**
 * Matches artifact based on the type URI rather than SDM type name.
 *
 * Iterates artifacts in the archive and picks ones that have artifactTypeUri in artifactTypeUris list.
 */
public class ArtifactTypeUriResolver implements InputResolver {

    /**
     * Given at construction instead of being taken from each file; when null, caching is skipped.
     */
    private IndexRegistry indexRegistry;
    private ModelSupport modelSupport;

    private String artifactSdmName;
    private String artifactTypeUri;
    private boolean head;
    private boolean history;

    public ArtifactTypeUriResolver(ArchiveFileFactory archiveFileFactory, IndexRegistry indexRegistry, ModelSupport modelSupport, String artifactSdmName, String artifactTypeUri) {
        // By default only head documents are used, without history.
        this(archiveFileFactory, indexRegistry, modelSupport, artifactSdmName, artifactTypeUri, true, false);
    }

    public ArtifactTypeUriResolver(ArchiveFileFactory archiveFileFactory, IndexRegistry indexRegistry, ModelSupport modelSupport, String artifactSdmName, String artifactTypeUri, boolean head, boolean history) {
        this.indexRegistry = indexRegistry;
        this.modelSupport = modelSupport;
        this.artifactSdmName = artifactSdmName;
        this.artifactTypeUri = artifactTypeUri;
        this.head = head;
        this.history = history;
    }

    public boolean archiveFileMatches(ArchiveFile sourceFile) {
        XmlObject instance = sourceFile.parseAsXml();

        if (indexRegistry != null) {
            indexRegistry.cacheArtifactUuidAndType(instance);
        }
        List<String> artifactTypeUris = MigrationXmlUtils.getArtifactTypeUris(instance);
        // contains compares with equals, so the URI must match exactly. An artifact whose URI list
        // lacks it is rejected even if its SDM name matches.
        return artifactTypeUris.contains(artifactTypeUri);
    }

    public List<ArchiveFile> resolveArchiveFiles(ArchiveFile platformRoot) {
        String colName = modelSupport.getCollectionName(artifactSdmName);

        // An unknown SDM name gives an immutable empty list, so no file is parsed at all.
        if (colName == null)
            return Collections.emptyList();

        List<ArchiveFile> ret = new ArrayList<ArchiveFile>();

        if (head)
            ret.addAll(platformRoot.getPath("collections", "meta", "collections", colName, "documents", "xml").listFiles());

        // Revision copies are added after the head files and use the same collection name under
        // the revisions tree.
        if (history)
            ret.addAll(platformRoot.getPath("collections", "revisions", "collections", "meta", "collections", colName, "documents", "xml").listFiles());

        return ret;
    }


    public String toString() {
        return "ArtifactTypeUriResolver: artifactSdmName = "+artifactSdmName+"; head = "+head+"; history = "+history;
    }
}
