/*
 * Queue that runs tasks one at a time. A task's input files are resolved only when the task
 * reaches the front, and all of its files are handed out before the next task starts. Between
 * calls, currentTask and fileQueue hold the task in progress. A prepended task goes to the head of
 * the task list, so it starts right after the current task's remaining files.
 */
package com.hp.systinet.soa.platform.migration.queue;

import com.hp.systinet.lang.Pair;
import com.hp.systinet.soa.platform.migration.ArchiveFile;
import com.hp.systinet.soa.platform.migration.InputResolver;
import com.hp.systinet.soa.platform.migration.MigrateTask;
import com.hp.systinet.soa.platform.migration.l10n.L10nMigration;
import com.hp.systinet.soa.tools.image.LogSupport;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Queue that elements which cannot be processed concurrently.
 * <p>
 * Tasks are processed in per-task-basis, e.g. currently processed task is finished before switching to processing
 * other task.
 */
public class SequentialTaskQueue extends MigrateTaskQueueBase {

    private static final Log log = LogFactory.getLog(SequentialTaskQueue.class);

    /**
     * Tasks not yet started; their files are resolved only when they are taken.
     */
    private LinkedList<MigrateTask> taskQueue = new LinkedList<MigrateTask>();

    /**
     * Remaining files of currentTask, handed out one per call.
     */
    private LinkedList<ArchiveFile> fileQueue = new LinkedList<ArchiveFile>();

    private MigrateTask currentTask;

    public SequentialTaskQueue(ArchiveFile platformRoot) {
        super(platformRoot);
    }

    protected Pair<MigrateTask, ArchiveFile> getNextTask() {
        // A task whose resolver returns no files leaves fileQueue empty, so the next pass moves
        // straight to the following task.
        while (true) {
            if (!fileQueue.isEmpty()) {
                return new Pair<MigrateTask, ArchiveFile>(currentTask, fileQueue.removeFirst());
            } else if (!taskQueue.isEmpty()) {
                currentTask = taskQueue.removeFirst();
                final InputResolver inputResolver = currentTask.getInputResolver();
                final List<ArchiveFile> resolvedArchiveFiles = inputResolver.resolveArchiveFiles(getPlatformRoot());
                fileQueue.addAll(resolvedArchiveFiles);
                if (!resolvedArchiveFiles.isEmpty() && log.isDebugEnabled()) {
                    final StringBuilder sb = new StringBuilder();
                    for (final ArchiveFile archiveFile : resolvedArchiveFiles) {
                        sb.append(archiveFile).append(",");
                    }
                    // Drops the trailing comma. The non-empty check above guarantees there is one
                    // to drop.
                    sb.setLength(sb.length() - 1);
                    LogSupport.debug(log, new L10nMigration("retrieving_task_with_files").arg(currentTask.getTaskDescription().longDesc()).
                            arg(currentTask.hashCode()).arg(sb));
                }
            } else {
                currentTask = null;
            }

            // This is null only when both lists were empty. After a new task is taken, the loop
            // repeats to hand out its first file.
            if (currentTask == null) {
                return null;
            }
        }
    }

    public void doAddTask(MigrateTask task, boolean prepend) {
        if (prepend) {
            if (log.isDebugEnabled()) {
                LogSupport.debug(log, new L10nMigration("enqueuing_priority_task").arg(task.getTaskDescription().longDesc()).arg(task.hashCode()));
            }
            // The task still waits for the current task's remaining files, since fileQueue is
            // served first.
            taskQueue.addFirst(task);
        } else {
            if (log.isDebugEnabled()) {
                LogSupport.debug(log, new L10nMigration("enqueuing_task").arg(task.getTaskDescription().longDesc()).arg(task.hashCode()));
            }
            taskQueue.addLast(task);
        }
    }
}
