/*
 * Queues every blob-backed asset of one repository for replication to one connection, reading the
 * assets page by page through the content facet's browse API. doBackfill fetches pages with
 * continuation tokens and hands each page to walkPage, which checks the stop supplier before every
 * asset and returns false to end the loop early. Each asset goes through the inherited
 * backfillAsset, except assets with no blob, which are logged and skipped.
 */
package com.telralix.nexus.replication.internal.tasks.datastore;

import com.telralix.nexus.replication.ReplicationConnectionManager;
import com.telralix.nexus.replication.ReplicationQueueManager;
import com.telralix.nexus.replication.internal.tasks.ReplicationBackfillQueueService;
import com.telralix.nexus.replication.internal.tasks.ReplicationBackfillQueueServiceSupport;

import java.util.function.BooleanSupplier;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentAssets;
import org.sonatype.nexus.repository.manager.RepositoryManager;

import static org.sonatype.nexus.logging.task.TaskLoggingMarkers.TASK_LOG_ONLY;

@Named
@Singleton
public class ReplicationBackfillQueueServiceImpl
    extends ReplicationBackfillQueueServiceSupport
    implements ReplicationBackfillQueueService
{
  /**
   * The page size comes from the nexus.replication.queue.backfill.pageSize property, or the
   * placeholder's default when it is unset, and is read back through getPageSize().
   */
  @Inject
  public ReplicationBackfillQueueServiceImpl(
      final RepositoryManager repositoryManager,
      final ReplicationQueueManager replicationQueueManager,
      final ReplicationConnectionManager replicationConnectionManager,
      @Named("${nexus.replication.queue.backfill.pageSize:-1000}") final int pageSize)
  {
    super(repositoryManager, replicationQueueManager, replicationConnectionManager, pageSize);
  }

  @Override
  protected void doBackfill(
      final Repository repository,
      final String replicationConnectionId,
      final BooleanSupplier shouldStopFunction)
  {
    FluentAssets assets = repository.facet(ContentFacet.class).assets();

    // A null continuation token starts the browse at the first asset.
    Continuation<FluentAsset> nextPage = assets.browse(getPageSize(), null);

    // The loop ends only on an empty page or a cancel, so a last partial page is still followed by
    // one more browse call, and its empty result stops the loop.
    while (!nextPage.isEmpty() && walkPage(repository, replicationConnectionId, nextPage, shouldStopFunction)) {
      // The previous page's token makes the browse resume right after the last asset already
      // returned.
      nextPage = assets.browse(getPageSize(), nextPage.nextContinuationToken());
    }
  }

  /**
   * Returns false only when the stop supplier reports a cancel. The check runs before each asset,
   * so assets queued earlier in the page stay queued.
   */
  private boolean walkPage(
      final Repository repository,
      final String replicationConnectionId,
      final Continuation<FluentAsset> assets,
      final BooleanSupplier shouldStopFunction)
  {
    for (FluentAsset asset : assets) {
      if (shouldStopFunction.getAsBoolean()) {
        log.info(TASK_LOG_ONLY, "Task cancelled, stopping processing");
        return false;
      }

      backfillAsset(repository, replicationConnectionId, asset);
    }

    return true;
  }

  /**
   * Adapts a fluent asset to the inherited backfillAsset, which takes the repository name,
   * connection id, asset path and blob reference id.
   */
  private void backfillAsset(final Repository repository, final String replicationConnectionId, final FluentAsset asset)
  {
    if (!asset.blob().isPresent()) {
      log.info(TASK_LOG_ONLY, "Skipping asset {} as it has no blob backing it.", asset.path());
      return;
    }

    backfillAsset(repository.getName(), replicationConnectionId, asset.path(),
        asset.blob().get().blobRef().getBlob());
  }
}
