package com.hp.systinet.soa.platform.migration.queue;

/**
 * Executes a prepared task queue, passing along whether the caller is logged in.
 */
public interface QueueExecutorCallback {

    boolean executeQueue(MigrateTaskQueue queue, boolean loggedIn);
}
