package com.telralix.nexus.replication.events;

import com.google.common.base.Preconditions;

/**
 * Payload for use when a message has been added to the replication ingest queue
 */
public class ReplicationIngestQueueItemAddedEvent {
  private final String blobstore;

  /**
   * A null blobstore value is rejected here with a NullPointerException.
   */
  public ReplicationIngestQueueItemAddedEvent(final String blobstore) {
    this.blobstore = Preconditions.checkNotNull(blobstore);
  }

  public String getBlobstore() {
    return blobstore;
  }
}
