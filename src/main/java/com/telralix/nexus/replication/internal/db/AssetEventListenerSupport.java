/*
 * Shared base for asset event listeners that turn asset changes into replication work. Subclasses
 * call validate first and then addToQueue. validate checks that replication is enabled, that the
 * asset and repository name are non-null, and that the repository is the source of some
 * connection. addToQueue puts one BlobEvent on the queue of each connection whose source is that
 * repository.
 */
package com.telralix.nexus.replication.internal.db;

import com.telralix.nexus.replication.ReplicationConnectionManager;
import com.telralix.nexus.replication.ReplicationQueueManager;
import com.telralix.nexus.replication.db.model.ReplicationConnection;
import com.telralix.nexus.replication.internal.ReplicationUtil;

import java.util.Collection;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.replication.BlobEvent;
import org.sonatype.nexus.repository.replication.BlobEventType;

import static com.google.common.base.Preconditions.checkNotNull;

public abstract class AssetEventListenerSupport
    extends ComponentSupport
{

  private final ReplicationConnectionManager replicationConnectionManager;

  protected final ReplicationQueueManager replicationQueueManager;

  private final ReplicationUtil replicationUtil;

  protected AssetEventListenerSupport(
      final ReplicationConnectionManager replicationConnectionManager,
      final ReplicationQueueManager replicationQueueManager,
      final ReplicationUtil replicationUtil)
  {
    this.replicationConnectionManager = checkNotNull(replicationConnectionManager);
    this.replicationQueueManager = checkNotNull(replicationQueueManager);
    this.replicationUtil = checkNotNull(replicationUtil);
  }

  /**
   * The checks run in order, and the first one that fails logs at debug and leaves the result
   * false. For example, with replication on, a non-null asset and repository "npm-hosted" that no
   * connection uses as its source, the result is false.
   */
  protected boolean validate(final Object asset, final String repositoryName) {
    boolean valid = false;
    if (!replicationUtil.isReplicationEnabled()) {
      log.debug("Ignoring event for asset, as replication is disabled");
    }
    else if (asset == null) {
      log.debug("Found null asset in event, not going to process for replication");
    }
    else if (repositoryName == null) {
      log.debug("Found null repository name in event, not going to process for replication");
    }
    else if (isRepoEnabled(repositoryName)) {
      valid = true;
    }
    else {
      log
          .debug("Ignoring event for asset, as repository {} does not have replication enabled",
              repositoryName);
    }

    return valid;
  }

  /**
   * When the repository is the source of no connection, nothing is queued. Each matching
   * connection gets its own event.
   */
  protected void addToQueue(
      final String blobId,
      final String repositoryName,
      final BlobEventType blobEventType,
      final String assetName)
  {
    Collection<ReplicationConnection>
        replicationConnections = replicationConnectionManager.listBySourceRepository(repositoryName);

    replicationConnections.forEach(replicationConnection -> {
      addToQueue(blobId, repositoryName, blobEventType, assetName, replicationConnection);
      // The size is read after the add, so it counts the event just queued.
      log.debug(
          "Added {} to replicationConnection {} queue with {} type event (queue size is {})",
          assetName,
          replicationConnection.getId(),
          blobEventType,
          replicationQueueManager.size(replicationConnection.getId()));
    });
  }

  /**
   * The connection id serves both as the queue key and as a field of the event itself.
   */
  protected void addToQueue(
      final String blobId,
      final String repositoryName,
      final BlobEventType blobEventType,
      final String assetName,
      ReplicationConnection replicationConnection)
  {
    replicationQueueManager.addToQueue(
        replicationConnection.getId(),
        new BlobEvent()
            .withBlobEventType(blobEventType)
            .withBlobId(blobId)
            .withAssetPath(assetName)
            .withRepositoryName(repositoryName)
            .withReplicationConnectionId(replicationConnection.getId()));
  }

  /**
   * Scans every connection and returns true at the first one whose source repository matches. The
   * name must not be null.
   */
  protected boolean isRepoEnabled(final String repositoryName) {
    for (ReplicationConnection replicationConnection : replicationConnectionManager.list()) {
      if (repositoryName.equals(replicationConnection.getSourceRepositoryName())) {
        return true;
      }
    }
    return false;
  }

}
