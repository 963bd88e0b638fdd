// Stand-in for the host: replication attribute status kept in a blob store's configuration.
package org.sonatype.nexus.repository.replication;

import org.sonatype.nexus.blobstore.api.BlobStoreConfiguration;

public interface ReplicationBlobStoreStatusManager
{
  enum BlobStoreReplicationStatus
  {
    ATTRIBUTES_MISSING,
    ATTRIBUTES_UPGRADING,
    ATTRIBUTES_PRESENT
  }

  BlobStoreReplicationStatus getReplicationStatus(BlobStoreConfiguration configuration);

  /**
   * Sets the status of a blob store the host has just created.
   */
  void initializeReplicationStatus(BlobStoreConfiguration configuration);

  void setReplicationStatus(BlobStoreConfiguration configuration, BlobStoreReplicationStatus status);
}
