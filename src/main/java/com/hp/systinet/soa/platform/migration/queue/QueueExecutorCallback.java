package com.hp.systinet.soa.platform.migration.queue;

/**
 * Executes a prepared task queue, passing along whether a commit was explicitly requested.
 */
public interface QueueExecutorCallback {

    boolean executeQueue(MigrateTaskQueue queue, boolean explicitCommitRequested);
}
