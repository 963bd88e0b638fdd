package com.telralix.nexus.replication;

import org.sonatype.nexus.common.app.FeatureFlag;

/**
 * Adds lazily started watching of a single connection's queue to the shared queue operations.
 */
@FeatureFlag(name = "nexus.replication.v1.enabled")
public interface ReplicationQueueManager
    extends QueueManager
{
  /**
   * Begin watching the replication queue for messages, if appropriate.
   *
   * @param connectionId the connection id of the replication queue
   */
  void maybeStartWatching(String connectionId);
}
