/*
 * Queue that groups tasks by the archive file they apply to, so the base class's processing loop
 * drains every task for one file before moving on. Files are served in the order they were first
 * enqueued. Adding a task resolves its input files against the platform root and appends the task
 * under each file's path relative to "/platform/". Prepended tasks go instead to a separate list
 * of task-file pairs, which getNextTask empties before touching the per-file map.
 */
package com.hp.systinet.soa.platform.migration.queue;

import com.hp.systinet.lang.Pair;
import com.hp.systinet.soa.platform.migration.ArchiveFile;
import com.hp.systinet.soa.platform.migration.MigrateTask;
import com.hp.systinet.soa.platform.migration.l10n.L10nMigration;
import com.hp.systinet.soa.tools.image.LogSupport;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Queue that elements which can be processed concurrently.
 * <p>
 * Tasks are processed in per-file-basis, e.g. currently processed file is finished before switching to processing
 * other file.
 */
public class ConcurrentTaskQueue extends MigrateTaskQueueBase {

    private static final Log log = LogFactory.getLog(ConcurrentTaskQueue.class);

    /**
     * Equals 10, the number of characters cut from each archive path to form the map key. For
     * example, "/platform/a/b.xml" becomes "a/b.xml".
     */
    private static final int PLATFORM_PREFIX_LEN = "/platform/".length();

    /**
     * LinkedHashMap keeps insertion order, so the oldest file key is served first. Each value
     * holds that file's tasks in FIFO order.
     */
    private Map<String, LinkedList<MigrateTask>> queue = new LinkedHashMap<String, LinkedList<MigrateTask>>();

    /**
     * Prepended tasks paired with the file resolved at enqueue time; all of them are served ahead
     * of the per-file map.
     */
    private LinkedList<Pair<MigrateTask, ArchiveFile>> priorityQueue = new LinkedList<Pair<MigrateTask, ArchiveFile>>();

    public ConcurrentTaskQueue(ArchiveFile platformRoot) {
        super(platformRoot);
    }

    protected Pair<MigrateTask, ArchiveFile> getNextTask() {
        if (!priorityQueue.isEmpty()) {
            final Pair<MigrateTask, ArchiveFile> retVal = priorityQueue.removeFirst();
            if (log.isDebugEnabled()) {
                LogSupport.debug(log, new L10nMigration("retrieving_priority_task_single_file").
                        arg(retVal.getFirst().getTaskDescription().longDesc()).arg(retVal.getFirst().hashCode()).
                        arg(retVal.getSecond().getPathInArchive())
                );
            }
            return retVal;
        }
        while (!queue.isEmpty()) {
            // Always picks the oldest key. Its list is drained over successive calls before the
            // next key is used, which gives per-file processing.
            final String pathInImage = queue.keySet().iterator().next();
            final LinkedList<MigrateTask> list = queue.get(pathInImage);
            // Emptied lists are removed lazily on the next call, and the loop then moves to the
            // next file.
            if (list.isEmpty()) {
                queue.remove(pathInImage);
                continue;
            }

            final MigrateTask task = list.removeFirst();
            if (log.isDebugEnabled()) {
                LogSupport.debug(log, new L10nMigration("retrieving_task_single_file").arg(task.getTaskDescription().longDesc()).
                        arg(task.hashCode()).arg(pathInImage));
            }
            // The file is rebuilt from the root using the relative key.
            return new Pair(task, getPlatformRoot().getPath(pathInImage));
        }
        return null;
    }

    public void doAddTask(MigrateTask task, boolean prepend) {
        final List<ArchiveFile> files = task.getInputResolver().resolveArchiveFiles(getPlatformRoot());
        for (final ArchiveFile file : files) {
            final String pathInArchive = file.getPathInArchive().substring(PLATFORM_PREFIX_LEN);
            // A task is queued once per resolved file. A task resolving to three files sits in
            // three lists; one resolving to none is not queued at all.
            if (!prepend) {
                LinkedList<MigrateTask> taskLst = queue.get(pathInArchive);
                if (taskLst == null) {
                    taskLst = new LinkedList<MigrateTask>();
                    if (log.isDebugEnabled()) {
                        LogSupport.debug(log, new L10nMigration("enqueuing_task_single_file").arg(task.getTaskDescription().longDesc()).
                                arg(task.hashCode()).arg(pathInArchive));
                    }
                    queue.put(pathInArchive, taskLst);
                }

                taskLst.addLast(task);
            } else {
                if (log.isDebugEnabled()) {
                    LogSupport.debug(log, new L10nMigration("enqueuing_priority_task_single_file").arg(task.getTaskDescription().longDesc()).
                            arg(task.hashCode()).arg(pathInArchive));
                }

                // Appended, so several prepended tasks keep their relative order, and all of them
                // run before ordinary tasks.
                priorityQueue.add(new Pair(task, file));
            }
        }
    }
}
