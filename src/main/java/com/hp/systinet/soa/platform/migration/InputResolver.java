/*
 * Chooses the archive files a migration task works on and names the directories and files of the
 * image layout. PLATFORM must be the first segment of any path given to the factory's listFiles.
 */
package com.hp.systinet.soa.platform.migration;

import java.util.List;

public interface InputResolver {
    static final String PLATFORM = "platform";

    static final String COLLECTIONS = "collections";

    static final String DOCUMENTS = "documents";

    static final String META = "meta";

    static final String XML = "xml";

    static final String RELATIONS = "relations";

    static final String DOCUMENT_INDEX = "document.names.properties";

    static final String COLLECTION_INDEX = "collection.names.properties";

    static final String BINARY = "binary";

    static final String SECURITY = "security";

    static final String SECURITY_EXT = ".sec.xml";

    static final String SECURITY_XML = "sec.xml";

    static final String REVISIONS = "revisions";

    List<ArchiveFile> resolveArchiveFiles(final ArchiveFile parentDir);

    boolean archiveFileMatches(ArchiveFile archiveFile);
}
