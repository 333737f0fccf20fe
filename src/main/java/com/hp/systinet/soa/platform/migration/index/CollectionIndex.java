package com.hp.systinet.soa.platform.migration.index;

import com.hp.systinet.soa.platform.migration.ArchiveFile;

/**
 * This class provides handling of subcollections within a collection.
 * Note: collection as document object is tracked by DocumentIndex
 * e.g. /repository.dir/name1/
 * e.g. /repository.dir/collections/ --- a collection can only have one subcollection named this
 * e.g. /repository.dir/collections/1 --- collection of name1
 * e.g. /repository.dir/collections/2 --- collection of name1.name2
 */
public class CollectionIndex extends DirectoryBased {

    /**
     * Passes create=false, so the name index file must already exist; if it is missing, loading
     * fails with a MigrationException.
     */
    protected CollectionIndex(ArchiveFile dir) {
        super(dir, "collection.names.properties", false);
    }

    public ArchiveFile getSubCollectionDir(String colName) {
        // colName is a numbered subdirectory name, e.g. "2" resolves to collections/2 under this
        // directory.
        return dir.getPath("collections", colName);
    }

}
