/*
 * Creates ArchiveFile objects for paths in a migration image and caches them, so each disk file
 * maps to one shared instance while it is referenced. setImageRoot must come first: it opens the
 * image under its "platform" directory, whose layout turns archive paths into disk paths, and
 * hands this factory to the index registry. After dispose clears the cache and the root,
 * setImageRoot must be called again.
 */
package com.hp.systinet.soa.platform.migration;

import com.hp.systinet.soa.image.ImageEntryDirectory;
import com.hp.systinet.soa.image.ImageEntryFactory;
import com.hp.systinet.soa.image.ImageEntryFile;
import com.hp.systinet.soa.image.Layout;
import com.hp.systinet.soa.image.Path;
import com.hp.systinet.soa.platform.migration.index.IndexRegistry;
import com.hp.systinet.soa.platform.migration.l10n.L10nMigration;
import com.hp.systinet.soa.tools.image.migration.MigrationException;
import com.systinet.platform.tools.expimp.files.ImageLayoutFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.Validate;

public class ArchiveFileFactory {
    /**
     * Keys are held strongly and values softly, so an ArchiveFile that nothing references may be
     * reclaimed and rebuilt by a later create.
     */
    private final MyReferenceMap cache = new MyReferenceMap(MyReferenceMap.HARD, MyReferenceMap.SOFT, true);

    private ImageEntryFactory imageEntryFactory;

    private IndexRegistry indexRegistry;

    private File imageRoot;

    private ImageEntryDirectory image;

    public void setImageEntryFactory(ImageEntryFactory imageEntryFactory) {
        this.imageEntryFactory = imageEntryFactory;
    }

    public void setIndexRegistry(IndexRegistry indexRegistry) {
        this.indexRegistry = indexRegistry;
    }

    public IndexRegistry getIndexRegistry() {
        return indexRegistry;
    }

    public void setImageRoot(File imageRoot) {
        // only reinitialize if the image root differs from the old value
        // (avoids recreation of ImageEntryDirectory)
        if (imageRoot.equals(this.imageRoot))
            return;
        this.imageRoot = imageRoot;
        imageEntryFactory.setLayoutFactory(new ImageLayoutFactory());
        // imageRoot and image are assigned before the registry receives this factory, so they are
        // already set for any use of it during initialize.
        image = imageEntryFactory.getImage(new File(imageRoot, "platform").getAbsolutePath());
        indexRegistry.initialize(this);
    }

    public ArchiveFile createNewFileInDirectory(ArchiveFile parentDir) {
        assertInitialized();

        if (!parentDir.getFile().exists()) {
            parentDir.getFile().mkdirs();
        }

        // Makes up to ten attempts. Each one reserves a unique name with createTempFile and
        // deletes the file so that only the name is used. It then maps the name back through the
        // layout and returns the first result whose file does not exist.
        int count = 0;
        while (++count <= 10) {
            File ret;
            try {
                ret = File.createTempFile("exp000", "", parentDir.getFile());
            } catch (IOException e) {
                throw new MigrationException(new L10nMigration("cannotCreateTmpFile"), e);
            }
            if (!ret.delete()) {
                throw new MigrationException(new L10nMigration("problem_deleting_file", ret.getAbsolutePath()));
            }
            ArchiveFile tmpFile = create(parentDir.getPathInArchive() + "/" + ret.getName());
            if (!tmpFile.exists()) {
                return tmpFile;
            }
        }

        throw new MigrationException(new L10nMigration("cannotCreateTmpFile"));
    }

    public ArchiveFile create(String pathInImage) {
        assertInitialized();

        return doCreate(getPathOnFileSystem(pathInImage), pathInImage);
    }

    public List<ArchiveFile> listFiles(ArchiveFile parentDir) {
        List<ArchiveFile> ret = new ArrayList<ArchiveFile>();
        // "/platform/conf" splits into ["platform", "conf"]. The first segment must equal
        // PLATFORM, otherwise Validate throws IllegalArgumentException.
        String[] segm = parentDir.getPathInArchive().substring(1).split("/");
        ImageEntryDirectory dir = image;
        Validate.isTrue(segm[0].equals(InputResolver.PLATFORM)); // starts with archive dir
        // walk the image directory tree along the remaining path segments
        for (int i = 1; i < segm.length && dir != null; i++) {
            // A missing directory ends the walk with null and gives an empty list. Only files are
            // listed, not subdirectories.
            dir = dir.getEntryDirectory(segm[i]);
        }
        if (dir != null) {
            for (ImageEntryFile fileEntry : dir.files()) {
                ret.add(create(parentDir.getPathInArchive() + "/" + fileEntry.getName()));
            }
        }
        return ret;
    }

    public void dispose() {
        indexRegistry.dispose();
        // Clearing the root makes a later setImageRoot reinitialize, even for the same directory.
        imageRoot = null;
        cache.clear();
    }

    private String getPathOnFileSystem(final String pathInImage) {
        Path path = Path.ROOT;
        Layout layout = image.getLayout();
        // Starting from the root, each segment is turned into a child by the image layout, so the
        // disk path is whatever the layout makes of those segments.
        for (String segm : pathInImage.split("/")) {
            path = layout.makeChild(path, segm);
        }
        return path.getPath();
    }

    private ArchiveFile doCreate(final String pathOnFileSystem, final String pathInImage) {
        File file = new File(imageRoot, pathOnFileSystem);

        ArchiveFile ret = (ArchiveFile) cache.get(file);
        if (ret == null) {
            ret = new ArchiveFile(file, pathInImage, this);
            cache.put(file, ret);
        }
        return ret;
    }

    private void assertInitialized() {
        Validate.notNull(imageRoot, "ArchiveFileFactory not property initialized (setImageRoot)");
    }

}
