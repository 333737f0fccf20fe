/*
 * Represents one file inside a migration image, addressed both by its location on disk and by a
 * slash-prefixed path in the archive. The content can be loaded as XML or as properties and kept
 * in memory, with at most one of the two held at a time. Migrators change it and mark it dirty,
 * and flush writes it back. Navigation and listing go through the owning factory, which caches one
 * instance per disk file, so repeated lookups share the same state.
 */
package com.hp.systinet.soa.platform.migration;

import com.hp.systinet.soa.platform.migration.impl.MigrationXmlUtils;
import com.hp.systinet.soa.platform.migration.index.IndexRegistry;
import com.hp.systinet.soa.platform.migration.l10n.L10nMigration;
import com.hp.systinet.soa.tools.image.LogSupport;
import com.hp.systinet.soa.tools.image.migration.MigrationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlObject;

/**
 * Abstraction for a parsed file.
 * 
 */
public class ArchiveFile {
    private static final Log log = LogFactory.getLog(ArchiveFile.class);

    private File file;

    private XmlObject xmlInstance;

    private Properties propertiesInstance;

    /**
     * Changed only through setDirty. While it is true, release keeps the parsed content and flush
     * writes it out.
     */
    private boolean dirty;

    private ArchiveFileFactory archiveFileFactory;

    private String pathInArchive;

    ArchiveFile(File file, String pathInArchive, ArchiveFileFactory archiveFileFactory) {
        Validate.notNull(file);
        Validate.notNull(pathInArchive);
        Validate.notNull(archiveFileFactory);

        this.file = file;
        // Adds a leading slash when missing, so "conf/a.xml" becomes "/conf/a.xml". This lets
        // getPath and listFiles append segments the same way.
        this.pathInArchive = pathInArchive.startsWith(("/")) ? pathInArchive : "/" + pathInArchive;
        this.archiveFileFactory = archiveFileFactory;
    }

    public IndexRegistry getIndexRegistry() {
        return archiveFileFactory.getIndexRegistry();
    }

    public Reader getReader() {
        try {
            // A missing file yields null rather than an exception, so callers must check.
            return new FileReader(file);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    public Writer getWriter() {
        try {
            // Missing parent directories are created first, and the FileWriter truncates an
            // existing file.
            file.getParentFile().mkdirs();
            return new FileWriter(file);
        } catch (IOException e) {
            throw new MigrationException(new L10nMigration("problem_storing_file", file.getAbsolutePath()), e);
        }
    }

    public String getPathInArchive() {
        return pathInArchive;
    }

    public List<ArchiveFile> listFiles() {
        return archiveFileFactory.listFiles(this);
    }

    /**
     * Appends each segment after a slash. For example, "/platform" with ("conf", "a.xml") gives
     * "/platform/conf/a.xml".
     */
    public ArchiveFile getPath(final String... segments) {
        final StringBuffer buf = new StringBuffer();
        buf.append(pathInArchive);
    
        for (String segment : segments) {
            buf.append("/").append(segment);
        }
    
        return archiveFileFactory.create(buf.toString());
    }

    public ArchiveFile getAbsolutePath(String pathInImage) {
        return archiveFileFactory.create(pathInImage.startsWith("/") ? pathInImage : "/" + pathInImage);
    }

    public boolean createAsFile() {
        try {
            file.getParentFile().mkdirs();
            // Returns false, without failing, when the file already exists.
            return file.createNewFile();
        } catch (IOException e) {
            throw new MigrationException(new L10nMigration("problem_storing_file", file.getAbsolutePath()));
        }
    }

    public ArchiveFile createNewFile() {
        return archiveFileFactory.createNewFileInDirectory(this);
    }

    public boolean exists() {
        return file.exists();
    }

    public File getFile() {
        return file;
    }

    public String getName() {
        return file.getName();
    }

    public void delete() {
        // Deleting a missing file does nothing. A failed delete throws before the cached content
        // is dropped.
        if (!file.exists())
            return;
    	if (!file.delete())
    		throw new MigrationException(new L10nMigration("problem_deleting_file", file.getAbsolutePath()));
        LogSupport.debug(log, new L10nMigration("deleted_file", file.getAbsolutePath()));
        xmlInstance = null;
        propertiesInstance = null;
    }

    public XmlObject parseAsXml() {
        if (xmlInstance == null) {
            // The XML is parsed once and cached; clearing the properties keeps only one form in
            // memory.
            xmlInstance = MigrationXmlUtils.parse(file);
            propertiesInstance = null;
        }
        return xmlInstance;
    }

    public void release() {
        // Dirty content is kept so that unsaved changes survive until flush.
        if (!dirty) {
            xmlInstance = null;
            propertiesInstance = null;
        }
    }

    public void flush() {
        // Nothing is written for a clean file, or for one that no longer exists on disk.
        if ((dirty && file.exists())) {
            if (xmlInstance != null) {
                Reader ir = xmlInstance.newReader();
                try {
                    FileWriter ow = new FileWriter(file);
                    try {
                        IOUtils.copy(ir, ow);
                    } finally {
                        IOUtils.closeQuietly(ow);
                    }
                    // The flag is cleared only after a successful copy. On an IOException the
                    // error is logged, the flag stays set, and a later flush tries again.
                    dirty = false;
                } catch (IOException e) {
                    LogSupport.error(log, new L10nMigration("problem_storing_file", file.getAbsolutePath()), e);
                } finally {
                    IOUtils.closeQuietly(ir);
                }
            }
            if (propertiesInstance != null) {
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(file);
                    propertiesInstance.store(fos, null);
                    dirty = false;
                } catch (IOException e) {
                    LogSupport.error(log, new L10nMigration("problem_storing_file", file.getAbsolutePath()), e);
                } finally {
                    IOUtils.closeQuietly(fos);
                }
            }
        }   
    }

    /**
     * Method to be called from migrators as soon as they do some modification of
     * xml in memory, that is to be stored eventually.
     */
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public Properties parseAsProperties() {
        // Always rereads from disk, replacing any properties already in memory, and drops the XML
        // form.
        propertiesInstance = new Properties();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            propertiesInstance.load(fis);
            xmlInstance = null;
            return propertiesInstance;
        } catch (IOException e) {
            throw new MigrationException(new L10nMigration("err_problem_parsing_file_as_properties")
                .arg(file.getAbsolutePath()), e);
        } finally {
            IOUtils.closeQuietly(fis);
        }
    }

    @Override
    public int hashCode() {
        // Identity is the disk file; the archive path and the loaded content play no part.
        return file.getAbsolutePath().hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ArchiveFile)) {
            return false;
        }
        ArchiveFile af2 = (ArchiveFile) other;
        return file.equals(af2.file);
    }

    @Override
    public String toString() {
        return "ArchiveFile: dirty =" + dirty + ", file = " + file;
    }

}
