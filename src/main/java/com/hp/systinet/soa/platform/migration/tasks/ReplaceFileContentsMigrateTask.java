/*
 * Overwrites an archive file with the bytes of a stream that a callback supplies. The callback is
 * invoked once per execute call, and its stream is copied into the file and then closed together
 * with the output stream. The input resolver passed to the constructor is handed straight back by
 * getInputResolver.
 */
package com.hp.systinet.soa.platform.migration.tasks;

import com.hp.systinet.lang.Executable;
import com.hp.systinet.soa.platform.migration.ArchiveFile;
import com.hp.systinet.soa.platform.migration.InputResolver;
import com.hp.systinet.soa.platform.migration.TaskDescription;
import com.hp.systinet.soa.platform.migration.l10n.L10nMigration;
import com.hp.systinet.soa.platform.migration.queue.MigrateTaskQueue;
import com.hp.systinet.soa.tools.image.migration.MigrationException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * MigrateTask implementation which replaces file content by given callback.
 */
public class ReplaceFileContentsMigrateTask extends MigrateTaskBase {

    /**
     * Called once per execute call; each returned stream is consumed and closed by this task.
     */
    private Executable<InputStream> newContentProvider;

    public ReplaceFileContentsMigrateTask(TaskDescription taskDescription, InputResolver inputResolver,
            Executable<InputStream> newContentProvider) {
        super(taskDescription, inputResolver);
        this.newContentProvider = newContentProvider;
    }

    @Override
    public InputResolver getInputResolver() {
        return inputResolver;
    }

    public void execute(ArchiveFile input, MigrateTaskQueue queue) {
        // The provider is called before the try block, so a failure here leaves the target file
        // untouched.
        InputStream content = newContentProvider.execute();
        FileOutputStream fos = null;
        try {
            // Opening a FileOutputStream without the append flag truncates the existing file, so
            // the old content is gone once copying starts.
            fos = new FileOutputStream(input.getFile());
            IOUtils.copy(content, fos);
        } catch (IOException e) {
            // A read or write failure surfaces as a localized migration error carrying the file's
            // absolute path.
            throw new MigrationException(new L10nMigration("problem_handling_file", input.getFile().getAbsolutePath()));
        } finally {
            // Both streams are closed quietly whether or not the copy succeeded.
            IOUtils.closeQuietly(content);
            IOUtils.closeQuietly(fos);
        }
    }
}
