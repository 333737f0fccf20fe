/*
 * Routes artifact, revision and relationship operations on a migration image to index objects kept
 * over the "platform" archive directory. initialize must run first: it builds the relation index,
 * the four root collection indexes and the index of collection meta documents, and nearly every
 * public method begins with initCheck. Four maps cache the index of each collection for head meta,
 * head data, revision meta and revision data. They are filled lazily by the private getters, when
 * the collection's document.names.properties exists, or eagerly by createCollection. Artifact
 * paths take the form "/collection/name"; a revision above zero selects the revision indexes, and
 * any other value selects the head ones. flush writes every cached index; dispose flushes and then
 * drops them all.
 */
package com.hp.systinet.soa.platform.migration.index;

import com.hp.systinet.soa.platform.migration.ArchiveFile;
import com.hp.systinet.soa.platform.migration.ArchiveFileFactory;
import com.hp.systinet.soa.platform.migration.impl.MigrationXmlUtils;
import com.hp.systinet.soa.platform.migration.impl.PathUtils;
import com.hp.systinet.soa.platform.migration.impl.XPath;
import com.hp.systinet.soa.platform.migration.l10n.L10nMigration;
import com.hp.systinet.soa.tools.image.migration.MigrationException;
import com.hp.systinet.soa.tools.image.util.CommonTasks;
import com.hp.systinet.xmltransform.TransformRuleXmlSubstitute;
import com.hp.systinet.xmltransform.XmlUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.Validate;
import org.apache.xmlbeans.XmlObject;

/**
 * Facade for indexes for access to artifacts.
 */
public class IndexRegistry {

    /**
     * Also serves as the initialization marker: initCheck fails while this is null, and dispose
     * sets it back to null.
     */
    private RelationIndex relationIndex;
    /**
     * Head meta index of each collection, keyed by collection name; entries come from getPathIndex
     * or createCollection.
     */
    private Map<String, CollectionMetaIndex> pathMap = new HashMap<String, CollectionMetaIndex>();
    /**
     * Index over collections/meta. Its keys are the collection names plus "relations", which
     * listCollections and writeUuids skip.
     */
    private CollectionIndex meta;
    /**
     * Holds each collection's meta document, stored under the key collectionName + "%2F.xml".
     */
    private DocumentIndex metaDoc;
    /**
     * Head data, revision meta and revision data indexes of each collection, cached in the same
     * way as pathMap, each beside its root collection index.
     */
    private Map<String, DocumentIndex> dataMap = new HashMap<String, DocumentIndex>();
    private CollectionIndex data;
    private Map<String, CollectionRevMetaIndex> revPathMap = new HashMap<String, CollectionRevMetaIndex>();
    private CollectionIndex revData;
    private CollectionIndex revMeta;
    private Map<String, DocumentIndex> revDataMap = new HashMap<String, DocumentIndex>();
    /**
     * initialize checks this field to refuse a second initialization; dispose clears it and leaves
     * platformRootDir, which initialize overwrites.
     */
    private ArchiveFile metaColDir;
    private ArchiveFile platformRootDir;

    /**
     * A null path returns every relation; any other path returns the relations whose source or
     * target equals it exactly.
     */
    public Set<RelationKey> listRelations(String sourceOrTargetPath) {
        initCheck();
        return relationIndex.listAllRelations(sourceOrTargetPath);
    }

    public ArchiveFile getRelationshipFile(RelationKey relation, boolean require) {
        initCheck();
        return relationIndex.getFile(relation, require);
    }

    public void removeRelationshipFile(RelationKey relation) {
        initCheck();
        relationIndex.removeFile(relation);
    }

    public void createRelationshipFile(XmlObject instance) {
        initCheck();
        relationIndex.createNewFile(instance);
    }

    public void updateRelationshipFile(RelationKey newRelation, RelationKey oldRelation) {
        initCheck();
        relationIndex.updateFile(newRelation, oldRelation);
    }

    /**
     * Registers all four per-collection indexes with create=true and adds the collection to each
     * root index. It then writes the collection's meta document, built from the template
     * collection's document.
     */
    public void createCollection(String collectionName, String templateName) {
        initCheck();
        CollectionMetaIndex mi = new CollectionMetaIndex(metaColDir.getPath("collections", collectionName), true);
        pathMap.put(collectionName, mi);
        meta.add(collectionName, meta.getSubCollectionDir(collectionName).getName());

        DocumentIndex di = new DocumentIndex(platformRootDir.getPath("collections", collectionName), true);
        dataMap.put(collectionName, di);
        data.add(collectionName, data.getSubCollectionDir(collectionName).getName());

        CollectionRevMetaIndex mr = new CollectionRevMetaIndex(platformRootDir.getPath("collections", "revisions", "collections", "meta", "collections", collectionName), true);
        revPathMap.put(collectionName, mr);
        revMeta.add(collectionName, revMeta.getSubCollectionDir(collectionName).getName());

        DocumentIndex dr = new DocumentIndex(platformRootDir.getPath("collections", "revisions", "collections", collectionName), true);
        revDataMap.put(collectionName, dr);
        revData.add(collectionName, revData.getSubCollectionDir(collectionName).getName());

        //also store collection meta data
        //first load collection template to substitute path from

        XmlObject instance = MigrationXmlUtils.parse(metaDoc.getFile(templateName + "%2F.xml", true, true).getFile());

        //update template
        TransformRuleXmlSubstitute transform = new TransformRuleXmlSubstitute(new XPath("http://systinet.com/2005/05/repository", "meta", "path").toString(), XmlUtils.xmlTextElement("http://systinet.com/2005/05/repository", "r", "path", "/" + collectionName + "/"));
        // Replaces the meta/path element with an r:path element. For collectionName "wsdls" the
        // new text is "/wsdls/".
        transform.execute(instance);

        // The rewritten XML is streamed into a new metaDoc entry. Both streams are closed in the
        // finally block even when the copy fails.
        Reader reader = instance.newReader();
        ArchiveFile targetFile = metaDoc.createNewFile(collectionName + "%2F.xml", true);
        try {
            Writer writer = targetFile.getWriter();
            try {
                IOUtils.copy(reader, writer);
            } finally {
                IOUtils.closeQuietly(reader);
                IOUtils.closeQuietly(writer);
            }

        } catch (IOException e) {
            // An IO failure surfaces as MigrationException naming the target file's absolute path.
            throw new MigrationException(new L10nMigration("problem_storing_file", targetFile.getFile().getAbsolutePath()));
        }

    }

    /**
     * Precondition: the collection must be defined. For an unknown name getPathIndex returns null,
     * and the call then dereferences it.
     */
    public boolean isCollectionEmpty(String collectionName) {
        initCheck();
        return getPathIndex(collectionName, false).isEmpty();
    }

    /**
     * A collection counts as defined when its index is cached or when its meta directory holds
     * document.names.properties.
     */
    public boolean isCollectionDefined(String collectionName) {
        initCheck();
        return getPathIndex(collectionName, false) != null;
    }

    /**
     * Built from the keys of the meta root index, with the "relations" entry taken out.
     */
    public Set<String> listCollections() {
        Set<String> ret = meta.getKeys();
        //this one is not a collection - it should be named more sensibly :(
        ret.remove("relations");
        return ret;
    }

    /**
     * Tears down each of the four layers in turn: the cache entry, the root index key and the
     * subcollection directory on disk.
     */
    public void removeCollection(String collectionName) {
        initCheck();
        pathMap.remove(collectionName);
        meta.remove(collectionName);
        CommonTasks.deleteDirectory(meta.getSubCollectionDir(collectionName).getFile());
        dataMap.remove(collectionName);
        data.remove(collectionName);
        CommonTasks.deleteDirectory(data.getSubCollectionDir(collectionName).getFile());
        // The meta document is fetched before its key is removed, so the file can still be deleted
        // afterwards.
        ArchiveFile file = metaDoc.getFile(collectionName + "%2F.xml", true, true);
        metaDoc.remove(collectionName + "%2F.xml");
        file.delete();
        //also remove revisions
        //first meta
        revPathMap.remove(collectionName);
        revMeta.remove(collectionName);
        CommonTasks.deleteDirectory(revMeta.getSubCollectionDir(collectionName).getFile());
        //then data
        revDataMap.remove(collectionName);
        revData.remove(collectionName);
        CommonTasks.deleteDirectory(revData.getSubCollectionDir(collectionName).getFile());
    }

    /**
     * Splits "/collection/name" at the second slash. For "/wsdls/a/b.xml" this gives collection
     * "wsdls" and name "a/b.xml".
     */
    public String getArtifactType(String path) {
        return getArtifactType(getCollection(path), getName(path));
    }

    /**
     * Returns null when the collection is not defined, as do the uuid, security and meta lookups
     * below.
     */
    public String getArtifactType(String collectionName, String pathName) {
        initCheck();
        CollectionMetaIndex pathIndex = getPathIndex(collectionName, false);
        if (pathIndex != null) {
            return pathIndex.getArtifactType(pathName);
        }
        return null;
    }

    public String getArtifactUuid(String path) {
        return getArtifactUuid(getCollection(path), getName(path));
    }

    public String getArtifactUuid(String collectionName, String pathName) {
        initCheck();
        CollectionMetaIndex pathIndex = getPathIndex(collectionName, false);
        if (pathIndex != null) {
            return pathIndex.getArtifactUuid(pathName);
        }
        return null;
    }

    public ArchiveFile getArtifactSecurity(String path) {
        return getArtifactSecurity(getCollection(path), getName(path));
    }

    public ArchiveFile getArtifactSecurity(String collectionName, String pathName) {
        initCheck();
        CollectionMetaIndex pathIndex = getPathIndex(collectionName, false);
        if (pathIndex != null) {
            return pathIndex.getSecurityFile(pathName);
        }
        return null;
    }

    public ArchiveFile getArtifactMeta(String path) {
        return getArtifactMeta(getCollection(path), getName(path));
    }

    public ArchiveFile getArtifactMeta(String collectionName, String pathName) {
        initCheck();
        CollectionMetaIndex pathIndex = getPathIndex(collectionName, false);
        if (pathIndex != null) {
            return pathIndex.getArtifactMeta(pathName, false);
        }
        return null;
    }

    /**
     * Caches the UUID and type in the head meta index only. A source path of "/wsdls/a/b" caches
     * under collection "wsdls" and name "a/b"; nothing happens if the collection is undefined.
     */
    public void cacheArtifactUuidAndType(XmlObject instance) {
        initCheck();
        String sourcePath = MigrationXmlUtils.getSourcePath(instance);
        //exctract collection
        CollectionMetaIndex pathIndex = getPathIndex(sourcePath.substring(1, sourcePath.indexOf("/", 1)), false);
        if (pathIndex != null) {
            String uuid = MigrationXmlUtils.getArtifactUuid(instance);
            String type = MigrationXmlUtils.getArtifactSdmName(instance);
            //this works only for non revision documents
            pathIndex.cacheUuidAndType(sourcePath.substring(sourcePath.indexOf("/", 1) + 1), uuid, type);
        }
    }

    public ArchiveFile createArtifactMeta(XmlObject instance, String pathName, String collectionName, String templateCollection, String securityXml, int rev) {
        // A null security string stays null; any other string is wrapped in a StringReader.
        return createArtifactMeta(instance, pathName, collectionName, templateCollection, (securityXml != null ? new StringReader(securityXml) : null), rev);
    }

    public ArchiveFile createArtifactMeta(XmlObject instance, String pathName, String collectionName, String templateCollection, ArchiveFile securityFile, int rev) {
        return createArtifactMeta(instance, pathName, collectionName, templateCollection, (securityFile != null ? securityFile.getReader() : null), rev);
    }


    /**
     * rev > 0 writes into the revision meta index and closes securityReader unread. rev <= 0 writes
     * the head meta. A missing collection is first created from templateCollection.
     */
    public ArchiveFile createArtifactMeta(XmlObject instance, String pathName, String collectionName, String templateCollection, Reader securityReader, int rev) {
        initCheck();
        if (rev > 0) {
            IOUtils.closeQuietly(securityReader);
            if (!isCollectionDefined(collectionName)) {
                createCollection(collectionName, templateCollection);
            }

            // Relies on the collection's revision meta index existing. createCollection makes it,
            // and so do earlier runs that left document.names.properties on disk.
            return getRevPathIndex(collectionName, false).createArtifactMeta(instance, pathName, rev);
        } else {
            if (!isCollectionDefined(collectionName)) {
                createCollection(collectionName, templateCollection);
                //copy file target collection should be prepared at this point
                ArchiveFile newDir = pathMap.get(collectionName).dir;
                ArchiveFile oldDir = getPathIndex(templateCollection, false).dir;
                copyFileFromOldToNewDir(oldDir, newDir);
            }
            return getPathIndex(collectionName, false).createArtifactMeta(instance, pathName, securityReader);

        }
    }

    public void removeArtifactMeta(String path, int rev) {
        // This overload takes the name first and the collection second. That order differs from
        // listArtifactMetas and the lookup overloads.
        removeArtifactMeta(getName(path), getCollection(path), rev);
    }


    public void removeArtifactMeta(String pathName, String collectionName, int rev) {
        initCheck();
        if (rev > 0) {
            CollectionRevMetaIndex revPathIndex = getRevPathIndex(collectionName, false);
            if (revPathIndex != null) {
                // Passes rev as both the lower and upper bound, so only that one revision's meta
                // is removed.
                revPathIndex.removeArtifactMetas(pathName, rev, rev);
            }
        } else {
            // In both branches an undefined collection or a missing revision index makes the call
            // a no-op.
            if (isCollectionDefined(collectionName)) {
                CollectionMetaIndex pathIndex = getPathIndex(collectionName, false);
                pathIndex.removeArtifactMeta(pathName);
            }
        }
    }

    public List<ArchiveFile> listArtifactMetas(String path, boolean head, boolean history, int minRev, int maxRev) {
        return listArtifactMetas(getCollection(path), getName(path), head, history, minRev, maxRev);
    }

    public List<ArchiveFile> listArtifactMetas(String collectionName, String pathName, boolean head, boolean history, int minRev, int maxRev) {
        initCheck();
        List<ArchiveFile> ret = new LinkedList<ArchiveFile>();

        // The head meta comes first in the result, followed by the revision metas. With head and
        // history set, maxRev 3 and revision 3 present, only the revisions in minRev..3 are
        // returned.
        final CollectionRevMetaIndex collectionRevMetaIndex = getRevPathIndex(collectionName, false);
        //head is listed only when no revision exists for maxRev
        if (head && (collectionRevMetaIndex == null || !collectionRevMetaIndex.revisionExists(pathName, maxRev))) {
            // When head is requested, the collection must be defined; getPathIndex otherwise
            // returns null.
            CollectionMetaIndex collectionMetaIndex = getPathIndex(collectionName, false);
            final ArchiveFile file = collectionMetaIndex.getArtifactMeta(pathName, false);
            if (file != null) {
                ret.add(file);
            }
        }

        if (history && collectionRevMetaIndex != null) {
            ret.addAll(collectionRevMetaIndex.getArtifactMetas(pathName, minRev, maxRev));
        }
        return ret;
    }

    /**
     * Returns every head meta and, when history is set, every revision meta of the collection.
     * Listing the head requires a defined collection.
     */
    public List<ArchiveFile> listArtifactMetas(String collectionName, boolean head, boolean history) {
        initCheck();
        List<ArchiveFile> ret = new LinkedList<ArchiveFile>();
        if (head) {
            CollectionMetaIndex collectionMetaIndex = getPathIndex(collectionName, false);
            ret.addAll(collectionMetaIndex.getArtifactMetas());
        }
        if (history) {
            CollectionRevMetaIndex collectionRevMetaIndex = getRevPathIndex(collectionName, false);
            if (collectionRevMetaIndex != null) {
                ret.addAll(collectionRevMetaIndex.getArtifactMetas());
            }
        }
        return ret;
    }

    public List<ArchiveFile> listArtifactMetas(String collectionName) {
        return listArtifactMetas(collectionName, true, false);
    }

    public ArchiveFile getArtifactData(String path, int rev) {
        return getArtifactData(getName(path), getCollection(path), rev);
    }

    public ArchiveFile getArtifactData(String pathName, String collectionName, int revision) {
        if (revision > 0) {
            DocumentIndex revDataIndex = getRevDataIndex(collectionName, false);
            if (revDataIndex != null) {
                // Revision data is keyed as "<rev>.<pathName>", so revision 2 of "a.wsdl" is
                // "2.a.wsdl". A missing index yields null.
                return revDataIndex.getFile(revision + "." + pathName, false, null);
            } else {
                return null;
            }
        } else {
            DocumentIndex dataIndex = getDataIndex(collectionName, false);
            if (dataIndex != null) {
                return dataIndex.getFile(pathName, false, null);
            } else {
                return null;
            }
        }
    }

    public ArchiveFile createArtifactData(ArchiveFile dataFile, String pathName, String collectionName, int revision) {
        // The new entry is flagged as XML when the source file's parent directory in the archive
        // is named "xml", e.g. "documents/xml/x" gives true.
        final boolean isXml = new File(dataFile.getPathInArchive()).getParentFile().getName().equals("xml");
        ArchiveFile ret;
        if (revision > 0) {
            // The index is fetched with create=true, so the collection's data index need not exist
            // yet. The source bytes are copied into the new entry.
            DocumentIndex newDataIndex = getRevDataIndex(collectionName, true);
            ret = newDataIndex.createNewFile(revision + "." + pathName, isXml);
            PathUtils.copyFile(dataFile.getFile(), ret.getFile());
        } else {
            DocumentIndex newDataIndex = getDataIndex(collectionName, true);
            ret = newDataIndex.createNewFile(pathName, isXml);
            PathUtils.copyFile(dataFile.getFile(), ret.getFile());
        }
        return ret;
    }

    public void removeArtifactData(String path, int rev) {
        removeArtifactData(getName(path), getCollection(path), rev);
    }

    /**
     * A missing index or a missing entry makes removal a silent no-op; see remove.
     */
    public void removeArtifactData(String pathName, String collectionName, int rev) {
        if (rev > 0) {
            DocumentIndex dataIndex = getRevDataIndex(collectionName, false);
            remove(dataIndex, rev + "." + pathName);
        } else {
            DocumentIndex dataIndex = getDataIndex(collectionName, false);
            remove(dataIndex, pathName);
        }
    }

    private void remove(DocumentIndex dataIndex, String key) {
        if (dataIndex != null) {
            ArchiveFile dataFile = dataIndex.getFile(key, false, null);
            if (dataFile != null) {
                dataIndex.removeFile(key);
            }
        }
    }

    /**
     * Acts only when the registry is initialized. Pending index state is flushed before the
     * references are dropped, and initialize may then be called again.
     */
    public void dispose() {
        if (relationIndex != null) {
            flush();
            metaColDir = null;
            relationIndex = null;
            data = null;
            revData = null;
            meta = null;
            revMeta = null;
            metaDoc = null;
            pathMap.clear();
            dataMap.clear();
            revPathMap.clear();
            revDataMap.clear();

        }
    }

    /**
     * Attaches index to directories. They must be created.
     *
     * @param archiveFileFactory archive file factory
     */
    public void initialize(ArchiveFileFactory archiveFileFactory) {
        // metaColDir is null before the first initialize and again after dispose.
        Validate.isTrue(metaColDir == null, "registry already initialized");

        // Meta and relations live in platform/collections/meta and revision data in
        // platform/collections/revisions. Revision meta lives in
        // platform/collections/revisions/collections/meta, and the head data root is platform
        // itself.
        platformRootDir = archiveFileFactory.create("platform");
        metaColDir = platformRootDir.getPath("collections", "meta");
        relationIndex = new RelationIndex(metaColDir);

        data = new CollectionIndex(platformRootDir);
        revData = new CollectionIndex(platformRootDir.getPath("collections", "revisions"));
        meta = new CollectionIndex(metaColDir);
        revMeta = new CollectionIndex(platformRootDir.getPath("collections", "revisions", "collections", "meta"));
        metaDoc = new DocumentIndex(metaColDir, false);
    }

    public void flush() {
        initCheck();
        // Flush order: the relation index, then the cached per-collection indexes, then the root
        // indexes and metaDoc last.
        relationIndex.flush();
        for (CollectionMetaIndex pathIndex : pathMap.values()) {
            pathIndex.flush();
        }
        for (DocumentIndex dataIndex : dataMap.values()) {
            dataIndex.flush();
        }
        for (CollectionRevMetaIndex revPathIndex : revPathMap.values()) {
            revPathIndex.flush();
        }
        for (DocumentIndex revDataIndex : revDataMap.values()) {
            revDataIndex.flush();
        }
        data.flush();
        revData.flush();
        meta.flush();
        revMeta.flush();
        metaDoc.flush();
    }

    /**
     * Overwrites dist/migration/uuids.txt, located beside the platform directory. It writes one
     * UUID per line for every head artifact of every collection except "relations".
     */
    public void writeUuids() {
        initCheck();
        File imageRoot = platformRootDir.getFile().getParentFile();
        //prepare dir
        File migrationDir = PathUtils.getPath(imageRoot, "dist", "migration");
        migrationDir.mkdirs();
        File uuidFile = new File(migrationDir, "uuids.txt");
        try {
            FileWriter writer = new FileWriter(uuidFile);

            for (String collectionName : this.meta.getKeys()) {
                if ("relations".equals(collectionName)) {
                    continue;
                }
                CollectionMetaIndex pathIndex = getPathIndex(collectionName, false);
                if (pathIndex != null) {
                    for (String pathName : pathIndex.getArtifactPathNames()) {
                        final String uuid = pathIndex.getArtifactUuid(pathName) ;
                        writer.write(uuid + "\n");

                    }
                }
            }
            writer.close();
        } catch (IOException e) {
            throw new MigrationException(new L10nMigration("problem_storing_file", uuidFile.getAbsolutePath()));
        }

    }

    private void initCheck() {
        Validate.notNull(relationIndex, "registry not initialized");
    }

    /**
     * Returns the cached index if there is one. Otherwise, with create false and no
     * document.names.properties on disk, it returns null without caching, so a collection created
     * later is still found.
     */
    private CollectionMetaIndex getPathIndex(String collectionName, boolean create) {
        CollectionMetaIndex pathIndex = pathMap.get(collectionName);
        if (pathIndex == null) {
            if (!create) {
                //do not create if meta file does not exist
                if (!metaColDir.getPath("collections", collectionName, "document.names.properties").exists()) {
                    return null;
                }
            }
            pathIndex = new CollectionMetaIndex(metaColDir.getPath("collections", collectionName), create);
            pathMap.put(collectionName, pathIndex);
        }
        return pathIndex;
    }

    /**
     * Same lazy lookup for the revision meta index, under
     * revisions/collections/meta/collections/<name>.
     */
    private CollectionRevMetaIndex getRevPathIndex(String collectionName, boolean create) {
        CollectionRevMetaIndex revPathIndex = revPathMap.get(collectionName);
        if (revPathIndex == null) {
            if (!create) {
                //do not create if meta file does not exist
                if (!platformRootDir.getPath("collections", "revisions", "collections", "meta", "collections", collectionName, "document.names.properties").exists()) {
                    return null;
                }
            }
            revPathIndex = new CollectionRevMetaIndex(platformRootDir.getPath("collections", "revisions", "collections", "meta", "collections", collectionName), create);
            revPathMap.put(collectionName, revPathIndex);
        }
        return revPathIndex;
    }

    /**
     * Same lazy lookup for the head data index, under collections/<name>.
     */
    private DocumentIndex getDataIndex(String collectionName, boolean create) {
        DocumentIndex dataIndex = dataMap.get(collectionName);
        if (dataIndex == null) {
            if (!create) {
                //do not create if meta file does not exist
                if (!platformRootDir.getPath("collections", collectionName, "document.names.properties").exists()) {
                    return null;
                }
            }
            dataIndex = new DocumentIndex(platformRootDir.getPath("collections", collectionName), create);
            dataMap.put(collectionName, dataIndex);
        }
        return dataIndex;
    }

    /**
     * Same lazy lookup for the revision data index, under revisions/collections/<name>.
     */
    private DocumentIndex getRevDataIndex(String collectionName, boolean create) {
        DocumentIndex dataIndex = revDataMap.get(collectionName);
        if (dataIndex == null) {
            if (!create) {
                //do not create if meta file does not exist
                if (!platformRootDir.getPath("collections", "revisions", "collections", collectionName, "document.names.properties").exists()) {
                    return null;
                }
            }
            dataIndex = new DocumentIndex(platformRootDir.getPath("collections", "revisions", "collections", collectionName), create);
            revDataMap.put(collectionName, dataIndex);
        }
        return dataIndex;
    }

    /**
     * Expects a leading "/" and a second "/". Without the second slash, indexOf returns -1 and the
     * whole path comes back.
     */
    private String getName(String path) {
        return path.substring(path.indexOf("/", 1) + 1);  //after '/'
    }

    /**
     * Takes the text between the first two slashes. Without a second slash, substring(1, -1)
     * throws StringIndexOutOfBoundsException.
     */
    private String getCollection(String path) {
        return path.substring(1, path.indexOf("/", 1));    //between first '/'s
    }

    private static File createTmpXmlFile(String xmlContent) {
        File securityFile;
        try {
            securityFile = File.createTempFile("tmpArtifactSecurity", "xml");
        } catch (IOException e) {
            throw new MigrationException(L10nMigration.getMessage("cannotCreateTmpFile"), e);
        }
        try {
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(securityFile), "UTF-8"));
            out.write(xmlContent);
            IOUtils.closeQuietly(out);
            return securityFile;
        } catch (IOException e) {
            throw new MigrationException(L10nMigration.getMessage("file.writeFailure", securityFile.getAbsolutePath()), e);
        }
    }

    /**
     * Copies only the files chosen by findFilesForCopy; a null directory on either side skips the
     * copy.
     */
    private void copyFileFromOldToNewDir(ArchiveFile oldDir, ArchiveFile newDir) {
        if (oldDir == null || newDir == null) {
            return;
        }
        String[] filesToCopy = findFilesForCopy(oldDir.getFile());
        copyFiles(oldDir.getFile(), filesToCopy, newDir.getFile());
    }

    /**
     * Accepts only a file named "sec.xml". Returns null when sourceDir is not a directory, and an
     * empty array when it has no such file.
     */
    private String[] findFilesForCopy(File sourceDir) {
        String[] foundFiles = null;
        if (sourceDir.isDirectory()) {
            foundFiles = sourceDir.list(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    if ("sec.xml".equals(name)) {
                        return true;
                    }
                    return false;
                }
            });
        }
        return foundFiles;
    }


    /**
     * Copies each file into destDir. The first failure throws MigrationException, and files copied
     * before it stay in place.
     */
    private void copyFiles(File sourceDir, String[] filesToCopy, File destDir) {
        if (filesToCopy == null || filesToCopy.length <= 0) {
            return;
        }

        for (String fileName : filesToCopy) {
            File file = new File(sourceDir.getAbsolutePath(), fileName);
            try {
                FileUtils.copyFileToDirectory(file, destDir);
            } catch (IOException e) {
                throw new MigrationException(new L10nMigration("problem_copy_file", file.getAbsolutePath(), destDir.getAbsolutePath()));
            }
        }


    }
}
