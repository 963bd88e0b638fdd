/*
 * Base for backfill services: it finds the replication connections a repository feeds, hands each
 * one to the subclass's doBackfill, and then calls maybeNotify for that connection id. There are
 * two entry points, one starting from a repository name and one from a connection id. Both log to
 * the task log and return quietly when the repository or connection cannot be found. backfillAsset
 * and getPageSize are the protected helpers left for subclasses.
 */
package com.telralix.nexus.replication.internal.tasks;

import com.telralix.nexus.replication.ReplicationConnectionManager;
import com.telralix.nexus.replication.ReplicationQueueManager;
import com.telralix.nexus.replication.db.model.ReplicationConnection;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.replication.BlobEvent;
import org.sonatype.nexus.repository.replication.BlobEventType;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.sonatype.nexus.logging.task.TaskLoggingMarkers.TASK_LOG_ONLY;

public abstract class ReplicationBackfillQueueServiceSupport
extends ComponentSupport
implements ReplicationBackfillQueueService
{
  private final RepositoryManager repositoryManager;

  private final ReplicationQueueManager replicationQueueManager;

  private final ReplicationConnectionManager replicationConnectionManager;

  /**
   * Passed through unchecked and exposed only via getPageSize, so zero or negative values reach
   * subclasses as given.
   */
  private final int pageSize;

  protected ReplicationBackfillQueueServiceSupport(final RepositoryManager repositoryManager,
                                                   final ReplicationQueueManager replicationQueueManager,
                                                   final ReplicationConnectionManager replicationConnectionManager,
                                                   final int pageSize)
  {
    this.repositoryManager = checkNotNull(repositoryManager);
    this.replicationQueueManager = checkNotNull(replicationQueueManager);
    this.replicationConnectionManager = checkNotNull(replicationConnectionManager);
    this.pageSize = pageSize;
  }

  @Override
  public void backfill(final String repositoryName, final BooleanSupplier shouldStopFunction) {
    // A missing repository is not treated as an error: the method logs and returns without
    // touching the queue.
    Repository repository = repositoryManager.get(repositoryName);

    if (repository == null) {
      log.info(TASK_LOG_ONLY, "Repository {} not found, backfill stopping.", repositoryName);
      return;
    }

    // Matching is by exact name, so one repository can feed several connections. For example, two
    // connections that both source maven-releases give a list of two, and the repository is
    // backfilled twice, once under each connection id.
    List<ReplicationConnection> replicationConnections = replicationConnectionManager.list().stream()
        .filter(rc -> rc.getSourceRepositoryName().equals(repository.getName()))
        .collect(Collectors.toList());

    if (replicationConnections.isEmpty()) {
      log.info(TASK_LOG_ONLY, "Replication Connection not found for repository {}, backfill stopping.", repository);
      return;
    }

    replicationConnections.forEach(replicationConnection -> {
      log.info(TASK_LOG_ONLY,
          "Repository {} in Replication Connection {} will be backfilled into the replication queue.",
          repositoryName,
          replicationConnection.getName());

      doBackfill(repository, replicationConnection.getId(), shouldStopFunction);
      // Runs after doBackfill returns, whether the pass finished or stopped early on the stop
      // supplier, since nothing here checks that supplier.
      replicationQueueManager.maybeNotify(replicationConnection.getId());
    });
  }

  @Override
  public void backfillByReplicationConnection(final String replicationConnectionId,
                                              final BooleanSupplier shouldStopFunction)
  {
    // An empty Optional becomes null, so an unknown id goes through the same log-and-return path.
    ReplicationConnection replicationConnection = replicationConnectionManager.getById(replicationConnectionId)
        .orElse(null);

    if (replicationConnection == null) {
      log.info(TASK_LOG_ONLY,
          "Replication Connection not found for id {}, backfill stopping.",
          replicationConnectionId);
      return;

    }

    // Only the connection's source repository is checked here; the destination fields are not
    // looked at.
    if (repositoryManager.get(replicationConnection.getSourceRepositoryName()) == null) {
      log.info(TASK_LOG_ONLY,
          "Repository {} not found, backfill stopping.",
          replicationConnection.getSourceRepositoryName());
    }
    else {

      log.info(TASK_LOG_ONLY,
          "Repository {} in Replication Connection {} will be backfilled into the replication queue.",
          replicationConnection.getSourceRepositoryName(),
          replicationConnection.getName());

      // The repository is looked up a second time here, because the lookup above only served the
      // null check.
      doBackfill(repositoryManager.get(replicationConnection.getSourceRepositoryName()),
          replicationConnection.getId(),
          shouldStopFunction);
      replicationQueueManager.maybeNotify(replicationConnection.getId());
    }
  }

  /**
   * Called once per connection with a resolved, non-null repository; the supplier returns true
   * when the caller wants the pass to end, for example when the task is canceled.
   */
  protected abstract void doBackfill(final Repository repository,
                                     final String replicationConnectionId,
                                     final BooleanSupplier shouldStopFunction);

  /**
   * Enqueues a single asset, copying the blob id and asset path into the event unchanged.
   */
  protected void backfillAsset(final String repositoryName,
                               final String replicationConnectionId,
                               final String assetPath,
                               final String blobId)
  {
    log.info(TASK_LOG_ONLY,
        "Adding asset {} to replication queue for repository {} in replicationConnectionId {}",
        assetPath,
        repositoryName,
        replicationConnectionId);

    // Each asset is queued as an ADDED event with a retry count of 3, and keyed by the connection
    // id. It is announced once the pass is done, so the listing holds the whole backfill.
    replicationQueueManager.addToQueue(replicationConnectionId, new BlobEvent()
        .withBlobEventType(BlobEventType.ADDED)
        .withRepositoryName(repositoryName)
        .withReplicationConnectionId(replicationConnectionId)
        .withAssetPath(assetPath)
        .withRetryCount(3)
        .withBlobId(blobId), false);
  }

  protected int getPageSize() {
    return pageSize;
  }
}
