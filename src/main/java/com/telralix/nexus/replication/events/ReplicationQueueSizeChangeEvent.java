package com.telralix.nexus.replication.events;

/**
 * Event used for measuring the size of the replication queue
 */
public class ReplicationQueueSizeChangeEvent {
  //Whether the event concerns the outbound queue
  private final boolean isOutbound;

  //Size of the queue
  private final long queueSize;

  /**
   * Both values are fixed at construction. Each event carries one reading, and nothing checks that
   * queueSize is non-negative.
   */
  public ReplicationQueueSizeChangeEvent(final boolean isOutbound, final long queueSize) {
    this.isOutbound = isOutbound;
    this.queueSize = queueSize;
  }

  public boolean isOutbound() {
    return isOutbound;
  }

  public long getQueueSize() {
    return queueSize;
  }
}
