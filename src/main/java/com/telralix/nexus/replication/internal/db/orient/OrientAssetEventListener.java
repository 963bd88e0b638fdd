/*
 * Subscribes to Orient-layer asset created, updated and deleted events and tags each with the
 * ADDED, UPDATED or DELETED blob event type. All three handlers funnel into the private
 * addToQueue. It drops assets that fail the inherited validate check or have no blob ref.
 * Otherwise it hands the blob id's unique string, repository name, event type and asset name to
 * the inherited queueing overload. @AllowConcurrentEvents lets the event bus call these handlers
 * from several threads at once, and nothing in this class keeps per-event state.
 */
package com.telralix.nexus.replication.internal.db.orient;

import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.replication.ReplicationConnectionManager;
import com.telralix.nexus.replication.ReplicationQueueManager;
import com.telralix.nexus.replication.internal.ReplicationUtil;
import com.telralix.nexus.replication.internal.db.AssetEventListenerSupport;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.repository.replication.BlobEventType;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.AssetCreatedEvent;
import org.sonatype.nexus.repository.storage.AssetDeletedEvent;
import org.sonatype.nexus.repository.storage.AssetUpdatedEvent;

import static org.sonatype.nexus.repository.replication.BlobEventType.ADDED;
import static org.sonatype.nexus.repository.replication.BlobEventType.DELETED;
import static org.sonatype.nexus.repository.replication.BlobEventType.UPDATED;

/**
 * Listener that hooks into asset lifecycle events in order to determine when
 * content needs to be replicated to remote instances.
 *
 * @see AssetCreatedEvent
 * @see AssetUpdatedEvent
 * @see AssetDeletedEvent
 */
@Named
@Singleton
public class OrientAssetEventListener
    extends AssetEventListenerSupport
    implements EventAware
{
  /**
   * Orient-layer listener: turns asset created, updated and deleted events into replication queue
   * entries keyed by replication connection id.
   */
  @Inject
  public OrientAssetEventListener(
      final ReplicationQueueManager replicationQueueManager,
      final ReplicationConnectionManager replicationConnectionManager,
      final ReplicationUtil replicationUtil)
  {
    // The support class takes the connection manager before the queue manager, which is the
    // reverse of this constructor's parameter order.
    super(replicationConnectionManager, replicationQueueManager, replicationUtil);
  }

  @AllowConcurrentEvents
  @Subscribe
  public void on(final AssetCreatedEvent event) {
    addToQueue(ADDED, event.getRepositoryName(), event.getAsset());
  }

  @AllowConcurrentEvents
  @Subscribe
  public void on(final AssetUpdatedEvent event) {
    addToQueue(UPDATED, event.getRepositoryName(), event.getAsset());
  }

  @AllowConcurrentEvents
  @Subscribe
  public void on(final AssetDeletedEvent event) {
    addToQueue(DELETED, event.getRepositoryName(), event.getAsset());
  }

  private void addToQueue(final BlobEventType blobEventType, final String repositoryName, @Nullable final Asset asset) {
    // The asset parameter is nullable but is dereferenced only after validate returns true, so
    // validate must reject a null asset.
    if (validate(asset, repositoryName)) {
      // This check comes first so that requireBlobRef below is reached only once a ref is known to
      // exist.
      if (asset.blobRef() == null) {
        log.debug("Found asset with no blobRef, not going to process for replication: {}", asset.name());
      }
      else {
        // For example, creating asset "a.jar" in repository "releases" enqueues (blob id unique
        // string, "releases", ADDED, "a.jar") through the inherited four-argument overload.
        addToQueue(asset.requireBlobRef().getBlobId().asUniqueString(), repositoryName, blobEventType, asset.name());
      }
    }
  }
}
