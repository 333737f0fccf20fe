package com.hp.systinet.soa.platform.migration.index;

import com.hp.systinet.soa.platform.migration.ArchiveFile;
import com.hp.systinet.soa.platform.migration.l10n.L10nMigration;
import com.hp.systinet.soa.tools.image.migration.MigrationException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.Validate;

/**
 * This class provides functionality for managing a directory containing artifacts and an index file containing
 * artifact names and filenames in the directory. Name of index file must be passed to constructor.
 */
public abstract class DirectoryBased {

    protected ArchiveFile dir;

    /**
     * Maps name to filename, the inverse of the index file, which stores filename=name.
     */
    protected Map<String, String> index;

    protected boolean modified;

    protected ArchiveFile indexFile;

    protected DirectoryBased(ArchiveFile dir, String indexFilename, boolean create) {
        this.dir = dir;
        indexFile = dir.getPath(indexFilename);
        // Only create=true makes an empty index file; otherwise a missing file fails with a
        // MigrationException.
        if (create && !indexFile.exists()) {
            indexFile.createAsFile();
        }

        Properties props = new Properties();
        try {
            FileInputStream fis = new FileInputStream(indexFile.getFile());
            props.load(fis);
            IOUtils.closeQuietly(fis);
        } catch (IOException e) {
            throw new MigrationException(new L10nMigration("cannot_load_index", indexFile.getFile().getAbsolutePath()));
        }

        // the index file maps filename to name; keep it inverted in memory
        index = new HashMap<String, String>();
        for (Map.Entry<Object, Object> entry : props.entrySet()) {
            // If two filenames carry the same name, only one survives, and which one depends on
            // the Properties iteration order.
            index.put((String) entry.getValue(), (String) entry.getKey());
        }
    }

    /**
     * Gets the filename in the directory for the passed key
     *
     * @param key                 document name
     * @return filename of document or null
     */
    protected String get(String key) {
        // validation
        Validate.notNull(key);

        return index.get(key);
    }

    /**
     * Gets filename of documents (in the collection)
     *
     * @return list of documents
     */
    protected List<String> getAll() {
        // Returns a copy, unlike getKeys, which returns the live key set.
        return new ArrayList<String>(index.values());
    }

    /**
     * Gets documents names (in the collection)
     *
     * @return list of documents names
     */
    protected Set<String> getKeys() {
        return index.keySet();
    }

    /**
     * Removes document.
     *
     * @param key document name
     */
    protected void remove(String key) {
        // validation
        Validate.notNull(key);

        // remove
        if (index.remove(key) != null) {
            modified = true;
        }
    }

    /**
     * Adds document to this collection.
     *
     * @param key document name
     * @param val filename of document
     */
    protected void add(String key, String val) {
        // validation
        Validate.notNull(key);
        Validate.notNull(val);
        // Throws IllegalArgumentException on a null key or value, or on a key that is already
        // present.
        Validate.isTrue(!index.containsKey(key));

        // put
        index.put(key, val);
        modified = true;
    }

    /**
     * Saves changes (modifications) to the index file.
     */
    public void flush() {
        // Nothing is written unless add or remove changed the index; the flag is reset only after
        // a successful store.
        if (modified) {
            try {
                FileOutputStream fos = new FileOutputStream(indexFile.getFile());

                Properties props = new Properties();
                for (String key : index.keySet()) {
                    // Written back inverted, as filename=name.
                    props.setProperty(index.get(key), key);
                }
                try {
                    props.store(fos, null);
                } finally {
                    IOUtils.closeQuietly(fos);
                }
            } catch (IOException e) {
                throw new MigrationException(new L10nMigration("cannot_modify_index", indexFile.getFile().getAbsolutePath()));
            }
            modified = false;
        }
    }

    /**
     * Is this index empty?
     *
     * @return true when empty, false otherwise.
     */
    public boolean isEmpty() {
        return index.isEmpty();
    }


}
