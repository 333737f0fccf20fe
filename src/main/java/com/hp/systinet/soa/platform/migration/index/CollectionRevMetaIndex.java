package com.hp.systinet.soa.platform.migration.index;

import com.hp.systinet.soa.platform.migration.ArchiveFile;

import java.util.LinkedList;
import java.util.List;

import org.apache.xmlbeans.XmlObject;

/**
 * This class provides access to references to versions (references?) in collection
 */
public class CollectionRevMetaIndex {

    private CollectionMetaIndex index;

    CollectionRevMetaIndex(ArchiveFile dir, boolean create) {
        index = new CollectionMetaIndex(dir, create);
    }

    public List<ArchiveFile> getArtifactMetas() {
        return index.getArtifactMetas();
    }

    /**
     * This method starts with the minimal revision and then increases (by one)
     * to the requested maximal revision. Range of revisions is <min;max>
     * The index doesn't have to contain index for each revision;
     * if such revision is missing (1,2,4,5) this method returns references (1,2)
     *
     * @param pathName pathname name
     * @param minRev   the minimal revision (>0)
     * @param maxRev   the maximal revision (> minRev) or 0 to specify no limit
     * @return list of references (some or none or all versions)
     */
    public List<ArchiveFile> getArtifactMetas(String pathName, int minRev, int maxRev) {
        // A minRev of 0 or less starts at revision 1; a maxRev of 0 or less means no upper limit.
        int min = minRev > 0 ? minRev : 1;
        int max = maxRev > 0 ? maxRev : Integer.MAX_VALUE;

        List<ArchiveFile> ret = new LinkedList<ArchiveFile>();

        if (max == Integer.MAX_VALUE) {
            // With max at Integer.MAX_VALUE, i <= max would always hold and i++ would wrap to a
            // negative value.
            max--;
        }
        for (int i = min; i <= max; i++) {
            // Keys are "<rev>.<pathName>", e.g. revision 3 of "foo" is "3.foo"; the first missing
            // revision ends the scan.
            ArchiveFile file = index.getArtifactMeta(i + "." + pathName, false);
            if (file == null) {
                break;
            }
            ret.add(file);
        }
        return ret;
    }

    /**
     * Removes references to all revisions from pathName name
     * This method starts with the minimal revision and then increases (by one)
     * to the requested maximal revision. Range of revisions is <min;max>
     * The index doesn't have to contain index for each revision;
     * if such revision is missing (1,2,4,5) this method removes references (1,2)
     *
     * @param pathName pathname name
     * @param minRev   the minimal revision (>0)
     * @param maxRev   the maximal revision (> minRev) or 0 to specify no limit
     */
    public void removeArtifactMetas(String pathName, int minRev, int maxRev) {
        int min = minRev > 0 ? minRev : 1;
        int max = maxRev > 0 ? maxRev : Integer.MAX_VALUE;
        // Stops at the first missing revision, so revisions after a gap stay indexed.
        for (int i = min; i <= max; i++) {
            ArchiveFile file = index.getArtifactMeta(i + "." + pathName, false);
            if (file == null) {
                break;
            }
            index.removeArtifactMeta(i + "." + pathName);
        }
    }

    /**
     * Creates a new meta-document in the collection
     *
     * @param instance instance in document format
     * @return new file in collection
     */
    public ArchiveFile createArtifactMeta(XmlObject instance, String pathName, int rev) {
        // The cast selects the ArchiveFile overload, because a bare null matches both overloads;
        // revisions get no security file.
        return index.createArtifactMeta(instance, rev + "." + pathName, (ArchiveFile) null);
    }


    /**
     * @param pathName pathname name
     * @param rev      revision number (> 0)
     * @return true when references to @param revision is in the index
     */
    public boolean revisionExists(String pathName, int rev) {
        return index.getArtifactMeta(rev + "." + pathName, false) != null;
    }

    /**
     * Flushes index
     */
    public void flush() {
        // Writes only the name index; meta files are already written when they are created.
        index.flush();
    }
}
