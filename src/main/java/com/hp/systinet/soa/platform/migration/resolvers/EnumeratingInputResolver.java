/*
 * Supplies a fixed, caller-chosen list of archive files as input and accepts every file offered
 * for matching, ignoring the platform root.
 */
package com.hp.systinet.soa.platform.migration.resolvers;

import com.hp.systinet.soa.platform.migration.ArchiveFile;
import com.hp.systinet.soa.platform.migration.InputResolver;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.Validate;

public class EnumeratingInputResolver implements InputResolver {

    private List<ArchiveFile> includedArchiveFiles;


    public EnumeratingInputResolver(List<ArchiveFile> includedArchiveFile) {
        // A null list fails here with IllegalArgumentException, and the list is then kept by
        // reference.
        Validate.notNull(includedArchiveFile);

        this.includedArchiveFiles = includedArchiveFile;
    }


    public EnumeratingInputResolver(ArchiveFile... includedArchiveFiles) {
        Validate.notNull(includedArchiveFiles);

        // The varargs are copied into a new list, so later changes to the caller's array do not
        // show up.
        this.includedArchiveFiles = new LinkedList<ArchiveFile>();
        Collections.addAll(this.includedArchiveFiles, includedArchiveFiles);
    }


    public boolean archiveFileMatches(ArchiveFile sourceFile) {
        return true;
    }

    public List<ArchiveFile> resolveArchiveFiles(ArchiveFile platformRoot) {
        // This is a read-only view: callers can't modify it, but it reflects changes to the
        // underlying list.
        return Collections.unmodifiableList(includedArchiveFiles);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (ArchiveFile archiveFile : includedArchiveFiles) {
            sb.append(archiveFile.getPathInArchive()).append(", ");
        }

        int length = sb.length();
        // Strips the trailing ", " separator; with no files the listed part stays empty.
        if (length > 0)
            sb.setLength(length - 2);

        return "EnumeratingInputResolver: includedArchiveFiles = "+sb.toString();
    }

}
