package com.hp.systinet.soa.platform.migration.index;

import com.hp.systinet.soa.platform.migration.ArchiveFile;
import com.hp.systinet.soa.platform.migration.l10n.L10nMigration;
import com.hp.systinet.soa.tools.image.migration.MigrationException;

public class DocumentIndex extends DirectoryBased {

    public DocumentIndex(ArchiveFile dir, boolean create) {
        super(dir, "document.names.properties", create);
    }

    /**
     * Gets the reference for the passed document
     *
     * @param documentName        document name
     * @param require             take it as required and throw exception when not present
     * @param xml                 if true, search in xml subdir, if false in binary subdir. if null, do both
     * @return reference or null if not present && !require
     */
    public ArchiveFile getFile(String documentName, boolean require, Boolean xml) {
        String val = index.get(documentName);
        if (val == null) {
            if (require) {
                throw new MigrationException(new L10nMigration("document.not.found", documentName, indexFile));
            }
            return null;
        }

        // With xml null, the xml copy wins when both subdirectories hold the filename.
        if (xml == null || Boolean.TRUE.equals(xml)) { // lookup xml or in any
            ArchiveFile file = dir.getPath("documents", "xml", val);
            if (file.exists()) {
                return file;
            }
        }
        if (xml == null || Boolean.FALSE.equals(xml)) { // lookup binary or in any
            ArchiveFile file = dir.getPath("documents", "binary", val);
            if (file.exists()) {
                return file;
            }
        }

        if (require) {
            // The name is indexed but is missing from the searched subdirectories, so the error is
            // reported against the documents directory.
            throw new MigrationException(new L10nMigration("document.not.found", documentName, dir.getPath("documents").getFile().getAbsolutePath()));
        }
        return null;
    }

    /**
     * Creates a new file in the collection
     *
     * @param documentName document name
     * @param xml          whether xml (else binary)
     * @return reference to new file in collection
     */
    public ArchiveFile createNewFile(String documentName, boolean xml) {
        ArchiveFile ret = dir.getPath("documents", xml ? "xml" : "binary").createNewFile();
        // add throws IllegalArgumentException if documentName is already indexed.
        add(documentName, ret.getName());
        return ret;
    }

    /**
     * Removes document from the collection
     *
     * @param documentName document name to be removed
     */
    public void removeFile(String documentName) {
        ArchiveFile dataFile = getFile(documentName, false, null);
        // An entry whose file is missing from both subdirectories is removed from the index too.
        if (dataFile != null) {
            dataFile.delete();
        }
        remove(documentName);
    }

}
