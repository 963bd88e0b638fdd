package com.telralix.nexus.replication;

import java.util.List;
import java.util.Map;

import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.repository.replication.BlobEvent;

/**
 * A queue manager handles storage & distribution of replication queue items
 */
@FeatureFlag(name = "nexus.replication.v1.enabled")
public interface QueueManager {
  /**
   * Add an event to a replication queue
   *
   * @param connectionName name of the connection
   * @param blobEvent event to add to queue
   */
  void addToQueue(String connectionName, BlobEvent blobEvent);

  /**
   * Add an event to a replication queue, announcing it only when notify is true; {@link #maybeNotify(String)}
   * announces what was added quietly.
   */
  default void addToQueue(String connectionName, BlobEvent blobEvent, boolean notify) {
    addToQueue(connectionName, blobEvent);
  }

  /**
   * Read the next batch of events from the queue
   *
   * @param connectionName connection name
   * @return list of blob events
   */
  List<BlobEvent> takeNextBatch(String connectionName);

  /**
   * Removes the in-use events of the queue once they have been processed
   *
   * @param connectionName connection name
   */
  void removeInUse(String connectionName);

  /**
   * Returns the in-use events to the queue, e.g. after an error
   *
   * @param connectionName connection name
   */
  void clearInUse(String connectionName);

  /**
   * Clears queues for all replications
   */
  void clearQueues();

  /**
   * Delete queues for all replications
   */
  void deleteQueues();

  /**
   * If there are any messages in a replication queue, notifies listeners
   *
   * @param connectionName connection name
   */
  void maybeNotify(String connectionName);

  /**
   * Get number of items in a replication queue
   *
   * @param connectionName connection name
   * @return number of items in a replication queue
   */
  int size(String connectionName);

  /**
   * Get sizes of replication queues
   *
   * @return Map of queue sizes
   */
  Map<String, Integer> getQueueSizes();
}
