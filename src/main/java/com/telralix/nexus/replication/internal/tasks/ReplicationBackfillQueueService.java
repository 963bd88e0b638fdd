package com.telralix.nexus.replication.internal.tasks;

import java.util.function.BooleanSupplier;

/**
 * Utility to backfill a replication connection
 */
public interface ReplicationBackfillQueueService
{
  /**
   * Backfill a repository into the replication queue
   */
  void backfillByReplicationConnection(String replicationConnectionId, BooleanSupplier shouldStopFunction);

  /**
   * Backfills all existing assets for selected repository
   */
  void backfill(String repositoryName, BooleanSupplier shouldStopFunction);
}
