package com.hp.systinet.soa.platform.migration.queue;

import com.hp.systinet.soa.platform.migration.ArchiveFile;
import com.hp.systinet.soa.platform.migration.MigrateTask;

/**
 * Queue of migration tasks applied to files under a platform root, plus the cleanup actions those
 * tasks supply.
 */
public interface MigrateTaskQueue {

    void addTask(MigrateTask migrateTask);

    void addTask(MigrateTask migrateTask, boolean prepend);

    /**
     * Runs tasks until none remain; false means at least one task threw.
     */
    boolean process();

    void performCleanupActions();

    ArchiveFile getPlatformRoot();

    /**
     * Remaps all tasks from from to to.
     *
     * @param from source file
     * @param to   target file
     */
    void remap(ArchiveFile from, ArchiveFile to);
}
