package com.hp.systinet.soa.platform.migration.index;

import com.hp.systinet.soa.platform.migration.ArchiveFile;
import com.hp.systinet.soa.platform.migration.l10n.L10nMigration;
import com.hp.systinet.soa.tools.image.LogSupport;
import com.hp.systinet.soa.tools.image.migration.MigrationException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Abstract class which is used for managing content of files indexed by arbitrary object.
 * The key must be obtained from the file (see extractKey).
 * <p/>
 * It uses an archive directory which contains the files and a listing file.
 * The listing file must be a property file.
 */
public abstract class ContentBased<E> {
    private static final Log log = LogFactory.getLog(ContentBased.class);

    private ArchiveFile dir;
    /**
     * Files not yet scanned. This is listed lazily by initialize and stays null until then. fetch
     * consumes it from the front, so each file's key is extracted at most once.
     */
    private List<ArchiveFile> files;
    /**
     * Maps each key to its path in the archive, for scanned or created files only.
     */
    private Map<E, String> map = new HashMap<E, String>();
    private ArchiveFile listing;
    /**
     * Listing entries have the form file name=name; additions and removals are buffered until
     * flush.
     */
    private Properties addProps;
    private Set<String> delProps;

    protected ContentBased(ArchiveFile dir, ArchiveFile listing) {
        this.dir = dir;
        this.listing = listing;
        addProps = new Properties();
        delProps = new HashSet<String>();
    }

    /**
     * Get the file associated with given key
     *
     * @param key     key
     * @param require flag whether throw exception when not present
     * @return reference or null if not present && !require
     * @throws MigrationException if the file isn't present and require flag is on.
     */
    public ArchiveFile getFile(E key, boolean require) {

        String pathInImage = map.get(key);
        // A miss scans the remaining files, which also indexes every file read before the match.
        if (pathInImage == null) {
            // fetch until found
            return fetch(key, require);
        } else {
            return dir.getAbsolutePath(pathInImage);
        }
    }

    /**
     * Updates key in index for given file. The file gets new key.
     *
     * @param newKey new key to associate file with
     * @param oldKey old key the file is associated with
     */
    public void updateFile(E newKey, E oldKey) {
        if (oldKey.equals(newKey)) {
            return;
        }

        if (!map.containsKey(oldKey)) {
            // Scans for oldKey and throws MigrationException if no file has it.
            fetch(oldKey, true);
        }
        if (map.containsKey(newKey)) {
            throw new MigrationException(new L10nMigration("duplicate_found", map.get(newKey), map.get(oldKey)));
        }

        String pathInImage = map.remove(oldKey);
        map.put(newKey, pathInImage);
    }

    /**
     * Removes the file associated with given key.
     * Does not fail when key not present.
     *
     * @param key key of file
     */
    public void removeFile(E key) {
        if (!map.containsKey(key)) {
            fetch(key, false);
        }
        String pathInImage = map.remove(key);
        if (pathInImage != null) {
            ArchiveFile file = dir.getAbsolutePath(pathInImage);
            delProps.add(file.getName());
            file.delete();
        }
    }

    /**
     * Creates new file and associates it with given key, name in listing file.
     *
     * @param is   input stream containing the file content
     * @param key  key to associate file with
     * @param name associate name of file with key
     * @return new file
     */
    public ArchiveFile createNewFile(InputStream is, E key, String name) {
        // Lists the existing files before creating the new one, so the new file is never scanned
        // later and deleted as a duplicate of its own key.
        initialize(true);
        try {
            ArchiveFile ret = dir.createNewFile();
            Writer writer = ret.getWriter();

            try {
                IOUtils.copy(is, writer);
            } finally {
                IOUtils.closeQuietly(writer);
            }

            if (map.containsKey(key)) {
                ret.delete();
                throw new MigrationException(new L10nMigration("duplicate_found", map.get(key), ret.getFile().getAbsolutePath()));
            }
            addProps.setProperty(ret.getName(), name);
            map.put(key, ret.getPathInArchive());

            return ret;
        } catch (IOException e) {
            throw new MigrationException(new L10nMigration("create_file_failed", dir.getFile().getAbsolutePath()), e);
        } finally {
            // The stream is closed here on every path; callers hand it over.
            IOUtils.closeQuietly(is);
        }
    }

    /**
     * Lazy method for saving changes (added/removed files) to image.
     * Should be used only on end of work, because partially remove/add modifications can cause corruption of
     * image.
     */
    public void flush() {
        try {
            // remove first; it removes entries from the listing file
            if (!delProps.isEmpty()) {
                // Deletions force a full rewrite: pending additions are merged in and cleared, so
                // the append step below is skipped.
                Properties props = new Properties();
                FileInputStream fis = new FileInputStream(listing.getFile());
                props.load(fis);
                IOUtils.closeQuietly(fis);
                // remove all filenames
                for (String prop : delProps) {
                    props.remove(prop);
                }
                delProps.clear();

                // if some properties to be added - all props have to be saved (writing from scratch)
                if (!addProps.isEmpty()) {
                    props.putAll(addProps);
                    addProps.clear();
                }

                FileOutputStream fos = new FileOutputStream(listing.getFile()); // overwrite
                props.store(fos, null);
                IOUtils.closeQuietly(fos);
            }

            // now add new properties - add just new properties to file
            if (!addProps.isEmpty()) {
                FileOutputStream fos = new FileOutputStream(listing.getFile(), true); // appending
                // Starts the appended block on a fresh line in case the file does not end with a
                // newline.
                fos.write("\n".getBytes());
                addProps.store(fos, null);
                addProps.clear();
                IOUtils.closeQuietly(fos);
            }
        } catch (IOException e) {
            throw new MigrationException(new L10nMigration("cannot_modify_index", listing.getFile().getAbsolutePath()), e);
        }
    }

    /**
     * Checks whether this index is empty.
     *
     * @return true when empty, false otherwise
     */
    public boolean isEmpty() {
        initialize(false);
        // Unscanned files count too, so a directory that has files but has had nothing fetched is
        // not empty.
        return map.isEmpty() && files.isEmpty();
    }

    private void initialize(boolean createDir) {
        if (files == null) {
            if (dir.getFile().isDirectory()) {
                files = dir.listFiles();
            } else {
                // This list is immutable but is never modified, because fetch only removes while
                // the list is non-empty.
                files = Collections.emptyList();
                if (createDir && !dir.getFile().mkdirs()) {
                    throw new MigrationException(new L10nMigration("create_directory_failed", dir.getFile().getAbsolutePath()));
                }
            }
        }
    }

    protected Set<E> fetchAll() {
        // A null key matches no extracted key, so every remaining file gets scanned.
        fetch(null, false);
        return map.keySet();
    }

    private ArchiveFile fetch(E key, boolean require) {
        initialize(false);

        while (!files.isEmpty()) {
            ArchiveFile file = files.remove(0);
            E fileKey = extractKey(file);
            // A later file with a key already seen is deleted and its listing entry is scheduled
            // for removal; the first file wins.
            if (map.containsKey(fileKey)) {
                LogSupport.warn(log, new L10nMigration("duplicate_found_remove", map.get(fileKey), file.getFile().getAbsolutePath()));
                delProps.add(file.getName());
                file.delete();
            } else {
                map.put(fileKey, file.getPathInArchive());
                if (fileKey.equals(key)) {
                    return file;
                }
            }
        }

        if (require) {
            throw new MigrationException(new L10nMigration("content.not.found", key, dir));
        } else {
            return null;
        }
    }

    /**
     * The returned key must have equals and hashCode consistent with the map; this is called once
     * per scanned file.
     */
    protected abstract E extractKey(ArchiveFile file);
}
