/*
 * Carries the id of the replication connection whose queue gained an item. The constructor throws
 * NullPointerException on a null id, so getReplicationConnectionId never returns null.
 */
package com.telralix.nexus.replication.events;

import com.google.common.base.Preconditions;

public class ReplicationQueueItemAddedEvent {
  private final String replicationConnectionId;

  public ReplicationQueueItemAddedEvent(final String replicationConnectionId) {
    this.replicationConnectionId = Preconditions.checkNotNull(replicationConnectionId);
  }

  public String getReplicationConnectionId() {
    return replicationConnectionId;
  }
}
