/*
 * Queues every blob-backed asset of one repository for replication to one connection, reading the
 * OrientDB bucket/component/name asset index page by page. doBackfill resolves the repository's
 * bucket id and pulls pages from one shared index cursor. walkPage opens a storage transaction per
 * page, keeps only entries whose first key is that bucket, loads each asset by id and passes it to
 * backfillAsset. The cursor is not limited to the bucket, so entries of every repository in the
 * index are read and filtered. The stop supplier is checked before every entry, and a cancel ends
 * the walk.
 */
package com.telralix.nexus.replication.internal.tasks.orient;

import com.google.common.collect.Iterables;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.index.OCompositeKey;
import com.orientechnologies.orient.core.index.OIndexCursor;
import com.telralix.nexus.replication.ReplicationConnectionManager;
import com.telralix.nexus.replication.ReplicationQueueManager;
import com.telralix.nexus.replication.internal.tasks.ReplicationBackfillQueueService;
import com.telralix.nexus.replication.internal.tasks.ReplicationBackfillQueueServiceSupport;

import java.util.List;
import java.util.Map.Entry;
import java.util.function.BooleanSupplier;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.common.entity.EntityId;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.AssetStore;
import org.sonatype.nexus.repository.storage.BucketStore;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.storage.StorageTx;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.sonatype.nexus.logging.task.TaskLoggingMarkers.TASK_LOG_ONLY;
import static org.sonatype.nexus.orient.entity.AttachedEntityHelper.id;
import static org.sonatype.nexus.repository.storage.AssetEntityAdapter.I_BUCKET_COMPONENT_NAME;

@Named
@Singleton
public class OrientReplicationBackfillQueueServiceImpl
    extends ReplicationBackfillQueueServiceSupport
    implements ReplicationBackfillQueueService
{
  /**
   * Loads the asset index, pages through it and loads assets by id.
   */
  private final AssetStore assetStore;

  /**
   * Resolves the repository name to the bucket whose id is matched against the index keys.
   */
  private final BucketStore bucketStore;

  @Inject
  public OrientReplicationBackfillQueueServiceImpl(
      final RepositoryManager repositoryManager,
      final AssetStore assetStore,
      final BucketStore bucketStore,
      final ReplicationQueueManager replicationQueueManager,
      final ReplicationConnectionManager replicationConnectionManager,
      @Named("${nexus.replication.queue.backfill.pageSize:-1000}") final int pageSize)
  {
    super(repositoryManager, replicationQueueManager, replicationConnectionManager, pageSize);
    this.assetStore = checkNotNull(assetStore);
    this.bucketStore = checkNotNull(bucketStore);
  }

  @Override
  protected void doBackfill(
      final Repository repository,
      final String replicationConnectionId,
      final BooleanSupplier shouldStopFunction)
  {
    // The bucket's record id is compared with the first part of each composite index key to keep
    // only this repository's assets.
    ORID bucketId = id(bucketStore.read(repository.getName()));

    // index keyed by bucket, component and name; the first key is the bucket
    OIndexCursor cursor = assetStore.getIndex(I_BUCKET_COMPONENT_NAME).cursor();

    // The cursor keeps its own position, so each getNextPage call on the same cursor returns the
    // entries after the previous page; a new cursor would start again from the beginning.
    List<Entry<OCompositeKey, EntityId>> nextPage = assetStore.getNextPage(cursor, getPageSize());

    // The loop ends on an empty page or when walkPage reports a cancel.
    while (!Iterables.isEmpty(nextPage) && walkPage(
        nextPage,
        repository,
        replicationConnectionId,
        bucketId,
        shouldStopFunction)) {
      nextPage = assetStore.getNextPage(cursor, getPageSize());
    }
  }

  /**
   * Returns false only on a cancel. A page whose entries all belong to other buckets still returns
   * true, so the walk goes on to the next page.
   */
  private boolean walkPage(
      final List<Entry<OCompositeKey, EntityId>> page,
      final Repository repository,
      final String replicationConnectionId,
      final ORID bucketId,
      final BooleanSupplier shouldStopFunction)
  {
    // try-with-resources closes the page's transaction even when the loop returns early on a
    // cancel.
    try (StorageTx storageTx = repository.facet(StorageFacet.class).txSupplier().get()) {
      storageTx.begin();

      for (Entry<OCompositeKey, EntityId> indexEntry : page) {
        // The check comes before the bucket filter, so a cancel also takes effect while entries of
        // other repositories are being skipped.
        if (shouldStopFunction.getAsBoolean()) {
          log.info(TASK_LOG_ONLY, "Task cancelled, stopping processing");
          return false;
        }

        // An entry whose key starts with another bucket's id is skipped without loading the asset
        // it points to.
        if (!bucketId.equals(indexEntry.getKey().getKeys().get(0))) {
          log.trace(TASK_LOG_ONLY,
              "Skipping {} as it does not belong to the repository bucket", indexEntry.getValue());
          continue;
        }

        // A null result means the index entry has no asset record behind it; the entry is logged
        // and skipped, and the rest of the page is still processed.
        Asset asset = assetStore.getById(indexEntry.getValue());
        if (asset == null) {
          log.info(TASK_LOG_ONLY,
              "Skipping assetId {} as it was not found in the database", indexEntry.getValue());
          continue;
        }

        backfillAsset(asset, repository, replicationConnectionId);
      }
    }

    return true;
  }

  /**
   * Passes the asset's name as the path, with the repository name, connection id and blob
   * reference id, to the inherited backfillAsset.
   */
  private void backfillAsset(
      final Asset asset,
      Repository repository,
      String replicationConnectionId)
  {
    BlobRef blobRef = asset.blobRef();

    // An asset without a blob reference has no content to queue, so it is logged and skipped.
    if (blobRef == null) {
      log.info(TASK_LOG_ONLY, "Skipping asset {} as it has no blob backing it.", asset.name());
      return;
    }

    backfillAsset(repository.getName(), replicationConnectionId, asset.name(), blobRef.getBlob());
  }
}
