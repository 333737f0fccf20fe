/*
 * A unit of migration work: its resolver chooses the input files, and execute handles one file
 * with access to the queue.
 */
package com.hp.systinet.soa.platform.migration;

import com.hp.systinet.soa.platform.migration.queue.MigrateTaskQueue;

public interface MigrateTask {
    InputResolver getInputResolver();

    void execute(ArchiveFile archiveFile, MigrateTaskQueue taskQueue);

    TaskDescription getTaskDescription();

    Runnable getCleanupAction();
}
