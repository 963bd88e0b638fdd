package com.telralix.nexus.replication.events;

/**
 * A notification event to denote that a set of blobs has been replicated
 */
public class ReplicationQueueBlobReplicatedEvent {
  private final int blobCount;

  /**
   * The count is stored unchecked; zero or negative values are kept as given.
   */
  public ReplicationQueueBlobReplicatedEvent(final int blobCount) {
    this.blobCount = blobCount;
  }

  public int getBlobCount() {
    return blobCount;
  }
}
