package com.hp.systinet.soa.platform.migration.index;

import com.hp.systinet.lang.Pair;
import com.hp.systinet.soa.platform.migration.ArchiveFile;
import com.hp.systinet.soa.platform.migration.impl.MigrationXmlUtils;
import com.hp.systinet.soa.platform.migration.l10n.L10nMigration;
import com.hp.systinet.soa.tools.image.LogSupport;
import com.hp.systinet.soa.tools.image.migration.MigrationException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlObject;

/**
 * Index of collection-artifacts maintains collection meta-documents
 * i.e. document references in collections.
 */
public class CollectionMetaIndex extends DirectoryBased {

    private static final Log log = LogFactory.getLog(CollectionMetaIndex.class);
    /**
     * Keyed by pathName. A null value records a lookup that found no meta file, so that pathName
     * is not read again until cacheUuidAndType replaces the entry.
     */
    private Map<String, Pair<String, String>> uuidAndTypeCache = new HashMap<String, Pair<String, String>>();

    CollectionMetaIndex(ArchiveFile dir, boolean create) {
        super(dir, "document.names.properties", create);
    }

    /**
     * Record a pair of (UUID, artifact type) to the cache.
     *
     * @param pathName pathName
     * @param uuid     UUID
     * @param type     artifact type
     */
    public void cacheUuidAndType(String pathName, String uuid, String type) {
        // Overwrites any entry, including a cached miss, without checking the meta file.
        uuidAndTypeCache.put(pathName, new Pair<String, String>(uuid, type));
    }

    /**
     * Get the artifact type for the given pathName
     *
     * @param pathName pathname
     * @return artifact type or null
     */
    public String getArtifactType(String pathName) {
        // Fills the cache on first use by parsing the meta file once; a missing file yields null
        // here too.
        cacheUuidAndTypeIfNecessary(pathName);
        Pair<String, String> uuidAndType = uuidAndTypeCache.get(pathName);
        return uuidAndType == null ? null : uuidAndType.getSecond();
    }

    /**
     * Get the UUID for the given pathName
     *
     * @param pathName pathname
     * @return uuid or null
     */
    public String getArtifactUuid(String pathName) {
        cacheUuidAndTypeIfNecessary(pathName);
        Pair<String, String> uuidAndType = uuidAndTypeCache.get(pathName);
        return uuidAndType == null ? null : uuidAndType.getFirst();
    }

    /**
     * Get the Reference for the given pathName
     *
     * @param pathName pathname
     * @param require  flag whether throw exception when not present
     * @return reference or null if not present && !require
     * @throws MigrationException if the file isn't present and require flag is on.
     */
    public ArchiveFile getArtifactMeta(String pathName, boolean require) {
        // Index keys carry the ".xml" suffix, e.g. pathName "3.foo" is stored as "3.foo.xml".
        String filename = get(pathName + ".xml");
        if (filename != null) {
            ArchiveFile metaFile = dir.getPath("documents", "xml", filename);
            if (metaFile.exists()) {
                return metaFile;
            } else {
                if (require) {
                    throw new MigrationException(new L10nMigration("artifact.meta.not.found", pathName, metaFile.getFile().getAbsolutePath()));
                } else {
                    return null;
                }
            }
        } else {
            if (require) {
                // With no index entry, the message names the index file rather than a meta file.
                throw new MigrationException(new L10nMigration("artifact.meta.not.found", pathName, indexFile.getFile().getAbsolutePath()));
            } else {
                return null;
            }
        }
    }

    /**
     * Get list of all references.
     *
     * @return list of references
     */
    public List<ArchiveFile> getArtifactMetas() {
        List<ArchiveFile> files = new ArrayList<ArchiveFile>();

        List<String> filenames = getAll();
        for (String filename : filenames) {
            // Filenames that are listed in the index but have no file on disk are skipped
            // silently.
            ArchiveFile archiveFile = dir.getPath("documents", "xml", filename);
            if (archiveFile.exists()) {
                files.add(archiveFile);
            }
        }
        return files;
    }

    /**
     * Get list of all pathNames.
     *
     * @return list of pathNames
     */
    public List<String> getArtifactPathNames() {
        List<String> pathNames = new ArrayList<String>();
        for (String key : getKeys()) {
            if (key.endsWith(".xml")) {
                // Strips the four characters of ".xml", e.g. "3.foo.xml" becomes "3.foo"; keys
                // without the suffix are ignored.
                pathNames.add(key.substring(0, key.length() - 4));
            }
        }
        return pathNames;
    }

    /**
     * Removes document from the collection
     *
     * @param pathName path name of the document to be removed
     */
    public void removeArtifactMeta(String pathName) {
        LogSupport.info(log, new L10nMigration("removing_meta", pathName, dir.getName()));
        // Throws MigrationException if the meta file is absent, before anything else is removed.
        getArtifactMeta(pathName, true).delete();
        // Resolved before remove() below, because the security file name is looked up through the
        // index entry.
        ArchiveFile securityFile = getSecurityFile(pathName);
        if (securityFile.exists()) {
            LogSupport.info(log, new L10nMigration("removing_security", pathName, dir.getName()));
            securityFile.delete();
        }
        remove(pathName + ".xml");
    }

    /**
     * Creates a new metafile in the collection
     *
     * @param instance instance in document format
     * @return new file in collection
     */
    public ArchiveFile createArtifactMeta(XmlObject instance, String pathName, Reader securityReader) {
        LogSupport.info(log, new L10nMigration("creating_meta", pathName, dir.getName()));
        ArchiveFile targetDir = dir.getPath("documents", "xml");
        try {
            // The generated file name is what the index stores and what the security file name is
            // built from.
            ArchiveFile ret = targetDir.createNewFile();
            Writer writer = ret.getWriter();
            Reader reader = instance.newReader();
            try {
                IOUtils.copy(reader, writer);
            } finally {
                IOUtils.closeQuietly(writer);
                IOUtils.closeQuietly(reader);
            }

            if (index.containsKey(pathName + ".xml")) {
                ret.delete();
                throw new MigrationException(new L10nMigration("duplicate_found", index.get(pathName + ".xml"), ret.getName()));
            }
            // Must come before the security write, because getSecurityFile reads this entry to
            // name the file.
            index.put(pathName + ".xml", ret.getName());
            modified = true;

            if (securityReader != null) { // put a security information
                Writer swriter = getSecurityFile(pathName).getWriter();
                try {
                    IOUtils.copy(securityReader, swriter);
                } finally {
                    IOUtils.closeQuietly(swriter);
                }
            }
            return ret;
        } catch (IOException e) {
            throw new MigrationException(new L10nMigration("create_file_failed", targetDir.getFile().getAbsolutePath()), e);
        } finally {
            // This method owns securityReader and closes it on every path.
            IOUtils.closeQuietly(securityReader);
        }
    }

    public ArchiveFile createArtifactMeta(XmlObject instance, String pathName, ArchiveFile securityFile) {
        // The reader opened here is closed by the overload above.
        return createArtifactMeta(instance, pathName, (securityFile == null) ? null : securityFile.getReader());
    }

    public ArchiveFile getSecurityFile(String pathName) {
        // The security file is <meta file name>.sec.xml under documents/security; pathName must
        // already be indexed.
        return dir.getPath("documents", "security", index.get(pathName + ".xml") + ".sec.xml");
    }

    private void cacheUuidAndTypeIfNecessary(String pathName) {
        if (!uuidAndTypeCache.containsKey(pathName)) {
            ArchiveFile file = getArtifactMeta(pathName, false);
            if (file != null) {
                XmlObject instance = file.parseAsXml();
                uuidAndTypeCache.put(pathName, new Pair<String, String>(MigrationXmlUtils.getArtifactUuid(instance), MigrationXmlUtils.getArtifactSdmName(instance)));
            } else {
                uuidAndTypeCache.put(pathName, null);
            }
        }
    }
}
