/*
 * Shared engine for the task queues. Subclasses choose the order through getNextTask and
 * doAddTask. process pulls task-file pairs until null, runs each task on its file, and flushes a
 * file when work moves to a different file and once at the end. remap redirects paths: each file
 * taken from the queue first follows the remap chain, so tasks queued for an old path act on its
 * replacement. Cleanup actions from tasks are collected at add time and run only when
 * performCleanupActions is called.
 */
package com.hp.systinet.soa.platform.migration.queue;

import com.hp.systinet.lang.Pair;
import com.hp.systinet.soa.platform.migration.ArchiveFile;
import com.hp.systinet.soa.platform.migration.MigrateTask;
import com.hp.systinet.soa.platform.migration.l10n.L10nMigration;
import com.hp.systinet.soa.tools.image.LogSupport;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Represents the queue of element which will be processed, either concurrently or sequentially.
 */
abstract class MigrateTaskQueueBase implements MigrateTaskQueue {

    private static final Log log = LogFactory.getLog(MigrateTaskQueueBase.class);

    /**
     * Cleanup actions in the order their tasks were added; each is removed as it runs.
     */
    private LinkedList<Runnable> cleanup = new LinkedList<Runnable>();

    private ArchiveFile platformRoot;

    /**
     * Maps a path in the archive to the path it was remapped to. Entries can chain and are
     * followed by resolve.
     */
    private Map<String, String> map = new HashMap<String, String>();

    protected MigrateTaskQueueBase(ArchiveFile platformRoot) {
        // Validate.isTrue throws IllegalArgumentException when the root is not a directory.
        Validate.isTrue(platformRoot.getFile().isDirectory(), "given platformRoot MUST be directory");
        this.platformRoot = platformRoot;
    }

    protected abstract Pair<MigrateTask, ArchiveFile> getNextTask();

    protected abstract void doAddTask(MigrateTask task, boolean prepend);

    public void remap(ArchiveFile from, ArchiveFile to) {
        // Resolving the target first makes the new entry point at the end of any existing chain.
        // When that end equals the source file, storing the entry would create a loop, so it is
        // refused.
        final ArchiveFile toFile = resolve(to);
        if (toFile.equals(from)) {
            throw new IllegalStateException("created cycle while re-mapping file");
        }
        map.put(from.getPathInArchive(), toFile.getPathInArchive());
    }

    private ArchiveFile resolve(final ArchiveFile file) {
        String resolvedPath = file.getPathInArchive();
        // Follows entries until a path has no mapping. For example, a→b and b→c resolve a to c.
        while (map.containsKey(resolvedPath)) {
            resolvedPath = map.get(resolvedPath);
        }

        if (!resolvedPath.equals(file.getPathInArchive())) {
            LogSupport.debug(log, new L10nMigration("path.remapped", file.getPathInArchive(), resolvedPath));
            // The redirected file is built from the original; the same object is returned when
            // nothing was remapped.
            return file.getAbsolutePath(resolvedPath);
        } else {
            return file;
        }
    }

    public boolean process() {
        boolean success = true;
        Pair<MigrateTask, ArchiveFile> taskAndFile;
        ArchiveFile lastFile = null;
        while ((taskAndFile = getNextTask()) != null) {
            final MigrateTask task = taskAndFile.getFirst();
            // Resolving before comparing with lastFile groups a remapped task with the file it now
            // targets.
            final ArchiveFile archiveFile = resolve(taskAndFile.getSecond());

            // A flush happens only on a change of file. Per-file order gives one flush per file,
            // while task-by-task order such as A,B,A,B flushes A and B twice each.
            if (!archiveFile.equals(lastFile)) {
                if (lastFile != null) {
                    lastFile.flush();
                }
                lastFile = archiveFile;
                if (log.isInfoEnabled()) {
                    LogSupport.info(log, new L10nMigration("processing_file", (archiveFile.getPathInArchive())));
                }
            }

            try {
                // Missing files are logged and skipped without counting as a failure.
                if (!archiveFile.exists()) {
                    if (log.isInfoEnabled()) {
                        LogSupport.info(log, new L10nMigration("file_deleted", archiveFile.getFile().getAbsolutePath(),
                                task.getTaskDescription().longDesc()));
                    }
                    continue;
                }

                // After remapping, the file reached may differ from the one the task was queued
                // for, so it is checked against the task's resolver again.
                if (!task.getInputResolver().archiveFileMatches(archiveFile)) {
                    if (log.isDebugEnabled()) {
                        LogSupport.debug(log, new L10nMigration("skipping_file", archiveFile.getFile().getAbsolutePath(),
                                task.getTaskDescription().longDesc()));
                    }
                    continue;
                }

                if (log.isInfoEnabled()) {
                    LogSupport.info(log, new L10nMigration("applying_task_on_file").arg(task.getTaskDescription().
                            longDesc()).arg(archiveFile.getPathInArchive()));
                }
                // The task receives this queue, so it can add tasks or remap files while the loop
                // runs. Later getNextTask calls see those changes.
                task.execute(archiveFile, this);
            } catch (Exception e) {
                LogSupport.error(log, new L10nMigration("problem_processing_file", archiveFile.getFile().getAbsolutePath()), e);
                success = false;
            }

        }

        // The last file is never followed by a file change, so it gets its flush here.
        if (lastFile != null) {
            lastFile.flush();
        }

        return success;
    }

    public ArchiveFile getPlatformRoot() {
        return platformRoot;
    }

    public void performCleanupActions() {
        // Runs the actions in FIFO order. An action that throws stops the loop and leaves the rest
        // queued.
        while (!cleanup.isEmpty()) {
            cleanup.removeFirst().run();
        }
    }

    public final void addTask(MigrateTask task) {
        addTask(task, false);
    }

    public final void addTask(MigrateTask task, boolean prepend) {
        // Registered once per addTask call, even when the task later resolves to no files.
        final Runnable cleanupAction = task.getCleanupAction();
        if (cleanupAction != null) {
            cleanup.add(cleanupAction);
        }
        doAddTask(task, prepend);
    }
}
