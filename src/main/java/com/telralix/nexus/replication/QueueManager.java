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
   * @param identifier queue identifier: the connection id, or the blob store name for ingestion
   * @param blobEvent event to add to queue
   */
  void addToQueue(String identifier, BlobEvent blobEvent);

  /**
   * Add an event to a replication queue, announcing it only when notify is true; {@link #maybeNotify(String)}
   * announces what was added quietly.
   */
  default void addToQueue(String identifier, BlobEvent blobEvent, boolean notify) {
    addToQueue(identifier, blobEvent);
  }

  /**
   * Read the next batch of events from the queue
   *
   * @param identifier queue identifier
   * @return list of blob events
   */
  List<BlobEvent> takeNextBatch(String identifier);

  /**
   * Removes the in-use events of the queue once they have been processed
   *
   * @param identifier queue identifier
   */
  void removeInUse(String identifier);

  /**
   * Returns the in-use events to the queue, e.g. after an error
   *
   * @param identifier queue identifier
   */
  void clearInUse(String identifier);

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
   * @param identifier queue identifier
   */
  void maybeNotify(String identifier);

  /**
   * Get number of items in a replication queue
   *
   * @param identifier queue identifier
   * @return number of items in a replication queue
   */
  int size(String identifier);

  /**
   * Get sizes of replication queues
   *
   * @return Map of queue sizes
   */
  Map<String, Integer> getQueueSizes();
}
