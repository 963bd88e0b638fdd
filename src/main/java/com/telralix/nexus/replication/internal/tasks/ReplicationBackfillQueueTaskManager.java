package com.telralix.nexus.replication.internal.tasks;

/**
 * Schedules backfill tasks for a repository.
 */
public interface ReplicationBackfillQueueTaskManager
{
  /**
   * Backfill a repository into the replication queue
   */
  void backfillRepository(String repositoryName);
}
