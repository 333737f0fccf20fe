/*
 * Selects artifact documents for one source path, optionally narrowed to an inclusive revision
 * range. resolveArchiveFiles asks the platform root's index registry for candidate meta files,
 * passing the path, the head and history flags and both bounds. archiveFileMatches parses a single
 * file and caches its UUID and type in that file's registry. It then accepts the file only if its
 * source path equals the configured one and its revision number lies within minRev..maxRev.
 */
package com.hp.systinet.soa.platform.migration.resolvers;

import com.hp.systinet.soa.platform.migration.ArchiveFile;
import com.hp.systinet.soa.platform.migration.InputResolver;
import com.hp.systinet.soa.platform.migration.impl.MigrationXmlUtils;
import com.hp.systinet.soa.platform.migration.impl.XPath;
import com.hp.systinet.soa.tools.image.LogSupport;
import com.hp.systinet.xmltransform.XmlUtils;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlObject;

public class ArtifactInstanceResolver implements InputResolver {

    private final static Log log = LogFactory.getLog(ArtifactInstanceResolver.class);

    private final String sourcePath;
    private final boolean head;
    private final boolean history;
    private final int minRev;
    private final int maxRev;


    /**
     * Without explicit bounds the range is 1..Integer.MAX_VALUE, so the revision check passes
     * every positive revision.
     */
    public ArtifactInstanceResolver(String sourcePath, boolean head, boolean history) {
        this.sourcePath = sourcePath;
        this.head = head;
        this.history = history;
        minRev = 1;
        maxRev = Integer.MAX_VALUE;
    }


    public ArtifactInstanceResolver(String sourcePath, int minRev, int maxRev) {
        this.sourcePath = sourcePath;
        // A non-positive bound means unbounded on that side: (path, 0, 5) gives 1..5, and (path,
        // 3, -1) gives 3..Integer.MAX_VALUE. This constructor always sets both head and history to
        // true.
        this.minRev = minRev>0 ? minRev : 1;
        this.maxRev = maxRev>0 ? maxRev : Integer.MAX_VALUE;
        head = true;
        history = true;
    }    

    public List<ArchiveFile> resolveArchiveFiles(ArchiveFile platformRoot) {
        return platformRoot.getIndexRegistry().listArtifactMetas(sourcePath, head, history, minRev, maxRev);
    }

    public boolean archiveFileMatches(ArchiveFile sourceFile) {

        XmlObject instance = sourceFile.parseAsXml();
        // Caching happens before either check, so files that are later rejected still populate the
        // registry.
        sourceFile.getIndexRegistry().cacheArtifactUuidAndType(instance);

        String inputPath = MigrationXmlUtils.getSourcePath(instance);

        // source path constraint
        if (!sourcePath.equals(inputPath)) {
            if (log.isDebugEnabled())
                LogSupport.debug(log, "input doesn't match; expected: "+sourcePath+" found: "+inputPath);
            return false;
        }

        // revision constraint
        String revStr = XmlUtils.getTextValue(new XPath("http://systinet.com/2005/05/repository",  "meta", "revision","number").singleFrom(instance));
        // Text that is not a decimal integer makes Integer.valueOf throw NumberFormatException,
        // which propagates out of archiveFileMatches.
        int rev = Integer.valueOf(revStr);

        // Both bounds are inclusive: with 2..4, revisions 2, 3 and 4 pass, while 1 and 5 are
        // rejected.
        if (rev < minRev || rev > maxRev) {
            if (log.isDebugEnabled())
                LogSupport.debug(log, "input doesn't match; expected revision: <"+minRev+", "+maxRev+"> found: "+rev);
            return false;
        }

        return true;
    }


    public String toString() {
        return "ArtifactInstanceResolver: sourcePath = "+sourcePath+" ; head = "+head+"; history = "+history+"; minRev = "+minRev+"; maxRev = "+maxRev;
    }

}
