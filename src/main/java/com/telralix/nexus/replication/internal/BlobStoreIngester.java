/*
 * Drains one blob store's ingest queue batch by batch. The events of each batch go to the shared
 * ingester thread pool, where each event is handed to the ingester found for its repository's
 * format. The loop waits on a latch until every event of the batch has finished before it releases
 * the batch and takes the next one. Failed events are re-queued until their retry count reaches
 * the limit. The loop stops on an empty batch, a thread interrupt or an exception, and in each
 * case the finally block resets the caller's status flag.
 */
package com.telralix.nexus.replication.internal;

import com.telralix.nexus.replication.QueueManager;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.replication.BlobEvent;
import org.sonatype.nexus.repository.replication.ReplicationIngester;
import org.sonatype.nexus.repository.replication.ReplicationIngesterFactory;

import static java.util.Objects.requireNonNull;

/**
 * Acts as consumer for the replication queue.  It consumes a batch of items from replication queue provided.  Once
 * blob is fetched then it call appropriate {@link ReplicationIngester} to ingest the blob.
 */
@Named
@Singleton
@FeatureFlag(name = "nexus.replication.v1.enabled")
public class BlobStoreIngester
  extends ComponentSupport
{
  private final ReplicationIngesterFactory replicationIngesterFactory;

  private final QueueManager replicationIngestQueueManager;

  private final RepositoryManager repositoryManager;

  private final ExecutorServiceUtil executorServiceUtil;

  /**
   * An event whose retry count is still below this value is re-queued after a failure; at or above
   * it the failure is only logged. With the default of 3, an event at count 2 is re-queued and one
   * at count 3 is dropped.
   */
  private final int retryLimit;

  @Inject
  public BlobStoreIngester(final ReplicationIngesterFactory replicationIngesterFactory,
                           @Named("ingest") final QueueManager replicationIngestQueueManager,
                           final RepositoryManager repositoryManager,
                           final ExecutorServiceUtil executorServiceUtil,
                           @Named("${nexus.replication.ingester.retry.limit:-3}")
                             final int retryLimit)
  {
    this.replicationIngesterFactory = replicationIngesterFactory;
    this.replicationIngestQueueManager = requireNonNull(replicationIngestQueueManager);
    this.repositoryManager = requireNonNull(repositoryManager);
    this.retryLimit = retryLimit;
    this.executorServiceUtil = executorServiceUtil;
  }

  /**
   * Take batches of items from the replication queue and ingest the blobs to the repository.
   * Ingestion is done in parallel and waits for the whole batch to complete before taking the next
   * batch from the queue.
   *
   * @param blobstore blobstore name to ingest the blob to.
   */
  public void execute(String blobstore, AtomicBoolean status) {
    boolean running = true;

    try {
      ExecutorService executorService = executorServiceUtil.getIngesterExecutorService();

      while (running) {
        // Thread.interrupted() also clears the thread's interrupt flag, so an interrupt seen here
        // is consumed and only ends the loop between batches.
        if (Thread.interrupted()) {
          running = false;
        }
        else {
          List<BlobEvent> blobEvents = replicationIngestQueueManager.takeNextBatch(blobstore);
          if (!blobEvents.isEmpty()) {
            // One count per event; each task counts down in its finally block, so await returns
            // only once every task has ended, whether it succeeded, failed or re-queued its event.
            CountDownLatch latch = new CountDownLatch(blobEvents.size());
            blobEvents.forEach(e ->
              executorService.submit(() -> ingest(blobstore, e, latch))
            );
            // If the thread is interrupted while waiting, await throws InterruptedException, which
            // goes to the catch below and calls clearInUse instead of removeInUse.
            latch.await();
            // Reached only after the latch shows that every event of the batch has been handled.
            replicationIngestQueueManager.removeInUse(blobstore);
          }
          else {
            running = false;
          }
        }
      }
    }
    catch (Exception e) {
      log.error("Unexpected ingestion error", e);
      replicationIngestQueueManager.clearInUse(blobstore);
    }
    finally {
      // Runs on every exit path, including errors, so the status flag is reset and maybeNotify is
      // called however the loop ended.
      status.set(false);
      replicationIngestQueueManager.maybeNotify(blobstore);
    }
  }

  /**
   * Runs on a pool thread for one event and catches any exception from ingestion, so the latch is
   * counted down in all cases.
   */
  private void ingest(String blobstore, final BlobEvent blobEvent, final CountDownLatch latch) {
    try {
      String repositoryName = blobEvent.getRepositoryName();
      ReplicationIngester ingester = getIngester(repositoryName);
      if (ingester != null) {
        ingester.ingestBlob(
          blobEvent.getBlobId(),
          blobstore,
          blobEvent.getRepositoryName(),
          blobEvent.getBlobEventType()
        );
      }
      else {
        // A missing repository or an unsupported format is only logged, not retried.
        log.warn("Unable to find ingester for {}", repositoryName);
      }
    }
    catch (Exception e) {
      //We'll retry failures up to $retryLimit times
      if (blobEvent.getRetryCount() < retryLimit) {
        log.debug("Could not ingest blob but will retry (count {})", blobEvent.getRetryCount(), e);
        // The event is marked not in use and retry() is called on it before it is put back on this
        // blob store's queue, so a later batch takes it up rather than the current one.
        blobEvent.withInUse(false).retry();
        replicationIngestQueueManager.addToQueue(blobstore, blobEvent);
      }
      else {
        log.error("Could not ingest blob (retry count exceeded)", e);
      }
    }
    finally {
      latch.countDown();
    }
  }

  @Nullable
  private ReplicationIngester getIngester(final String repositoryName) {
    Repository repository = repositoryManager.get(repositoryName);

    if (repository != null) {
      return replicationIngesterFactory.find(repository.getFormat().getValue());
    }

    return null;
  }
}
