/*
 * A scheduled task that reads the blob ids of one configured blob store in parallel and passes
 * each non-direct-path blob's attributes to BlobAttributeBackfillService. execute() checks the
 * store's replication status, marks it ATTRIBUTES_UPGRADING, and runs the work on a private
 * ForkJoinPool. Only a complete run without cancellation marks the store ATTRIBUTES_PRESENT.
 * cancel() sets the task's cancel flag and shuts the pool down at once; the per-blob work checks
 * that flag and skips any blob it has not yet reached.
 */
package com.telralix.nexus.replication.internal;

import com.google.common.base.Preconditions;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.goodies.i18n.I18N;
import org.sonatype.goodies.i18n.MessageBundle;
import org.sonatype.nexus.blobstore.api.BlobAttributes;
import org.sonatype.nexus.blobstore.api.BlobId;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreConfiguration;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.logging.task.TaskLoggingMarkers;
import org.sonatype.nexus.repository.replication.ReplicationBlobStoreStatusManager;
import org.sonatype.nexus.scheduling.Cancelable;
import org.sonatype.nexus.scheduling.TaskInterruptedException;
import org.sonatype.nexus.scheduling.TaskSupport;
import org.sonatype.nexus.thread.NexusForkJoinPoolFactory;

@Named
@FeatureFlag(name = "nexus.replication.v1.enabled")
public class BlobAttributeBackfillTask
    extends TaskSupport
    implements Cancelable
{
  private static final Messages messages = I18N.create(Messages.class);

  private static final int MAX_BLOBS_PER_WORKER = 128;

  private final BlobAttributeBackfillService blobAttributeBackfillService;

  private final BlobStoreManager blobStoreManager;

  /**
   * Created once, in the constructor, and shut down either when execute() finishes or when
   * cancel() is called. It therefore serves a single run of this instance.
   */
  private final ForkJoinPool forkJoinPool;

  private final ReplicationBlobStoreStatusManager replicationBlobStoreStatusManager;


  @Inject
  public BlobAttributeBackfillTask(
      final BlobAttributeBackfillService blobAttributeBackfillService,
      final BlobStoreManager blobStoreManager,
      final ReplicationBlobStoreStatusManager replicationBlobStoreStatusManager)
  {
    this.blobAttributeBackfillService = Preconditions.checkNotNull(blobAttributeBackfillService);
    this.blobStoreManager = Preconditions.checkNotNull(blobStoreManager);
    this.replicationBlobStoreStatusManager = Preconditions.checkNotNull(replicationBlobStoreStatusManager);
    this.forkJoinPool = NexusForkJoinPoolFactory.createForkJoinPool("blob-attribute-backfill-");
  }

  @Override
  public String getMessage() {
    return messages.message();
  }

  @Override
  public Object execute() throws Exception {
    // The value is whatever the descriptor's BLOBSTORE combobox saved. That field maps each option
    // by name, and the name is passed directly to blobStoreManager.get.
    String blobStoreId = getConfiguration().getString(BlobAttributeBackfillTaskDescriptor.BLOBSTORE);

    // If blobStoreManager returns null, checkNotNull throws NullPointerException before any status
    // is written.
    BlobStore blobStore = Preconditions.checkNotNull(blobStoreManager.get(blobStoreId));
    // Runs before the status is set to upgrading, so a rejected run leaves the stored status
    // untouched.
    ensureValidStatus(blobStore);

    log.info(TaskLoggingMarkers.TASK_LOG_ONLY, "Backfilling asset attributes to blob store {}", blobStoreId);
    // Saved before any blob is touched. If the run fails or is canceled, execute() leaves through
    // an exception before the later update, so the store stays ATTRIBUTES_UPGRADING.
    updateStatus(blobStore, ReplicationBlobStoreStatusManager.BlobStoreReplicationStatus.ATTRIBUTES_UPGRADING);
    try {
      processBlobs(blobStore, (blobId, attributes) ->
              blobAttributeBackfillService.backfillBlobAttributes(blobStore, blobId, attributes));
    }
    catch (CancellationException e) {
      // shutdownNow in cancel() can cancel the submitted pool task, and get() then throws
      // CancellationException. The TaskInterruptedException reports whether the task's own cancel
      // flag was set.
      log.info(TaskLoggingMarkers.TASK_LOG_ONLY, "Tasks execution pool has been cancelled. isCanceled: {}", isCanceled(), e);
      throw new TaskInterruptedException("Task has been interrupted", isCanceled());
    }
    catch (ExecutionException e) {
      // A pool stopped by cancel() may surface here too.
      if (isCanceled()) {
        throw new TaskInterruptedException("Task has been interrupted", true);
      }
      // The failure is logged twice, once to the general log and once to the task log only, and
      // then rethrown so the scheduler records the run as failed.
      log.error("Blob attribute backfill task did not complete successfully", e);
      log.error(TaskLoggingMarkers.TASK_LOG_ONLY, "Blob attribute backfill task did not complete successfully", e);
      throw e;
    }
    finally {
      // Runs on every exit path, including success. The check skips a second shutdown when
      // cancel() has already called shutdownNow.
      if (!forkJoinPool.isShutdown()) {
        forkJoinPool.shutdown();
      }
    }
    // A canceled run skips the blobs it had not reached, so it leaves the status as it is.
    if (isCanceled()) {
      throw new TaskInterruptedException("Task has been interrupted", true);
    }
    // Reached only when processBlobs returned normally and no cancel was seen, which means every
    // blob id in the stream was visited.
    updateStatus(blobStore, ReplicationBlobStoreStatusManager.BlobStoreReplicationStatus.ATTRIBUTES_PRESENT);

    return null;
  }

  private void processBlobs(
      final BlobStore blobStore,
      final BiConsumer<BlobId, BlobAttributes> blobIdConsumer)
      throws InterruptedException, ExecutionException
  {
    // try-with-resources keeps the blob id stream open until get() returns or throws. The stream
    // is therefore alive for the whole parallel walk and closed afterwards.
    try (Stream<BlobId> blobIdStream = blobStore.getBlobIdStream()) {
      // Starting the parallel stream from inside this pool runs its parallel work on the pool's
      // workers rather than the common pool. get() blocks the task thread until the walk ends, and
      // rethrows any exception from the consumer wrapped in ExecutionException.
      forkJoinPool.submit(() -> {
        blobIdStream
            .parallel()
            .forEach(blobId -> {
              // After cancellation, each remaining blob id is still taken from the stream but
              // returns at once, so the walk ends without doing more backfill work.
              if (isCanceled()) {
                return;
              }
              BlobAttributes blobAttributes = getBlobAttributes(blobStore, blobId);
              // Direct-path blobs are only logged at debug level; all other blobs go to the
              // consumer, which calls backfillBlobAttributes.
              if (isNotDirectPathBlob(blobAttributes)) {
                log.debug(TaskLoggingMarkers.TASK_LOG_ONLY, "Processing blobId {} for replication preparation", blobId);
                blobIdConsumer.accept(blobId, getBlobAttributes(blobStore, blobId));
              }
              else {
                log.debug(TaskLoggingMarkers.TASK_LOG_ONLY, "Skipping processing of blobId {} for replication preparation because it's a directpath blob", blobId);
              }
            });
      }).get();
    }
  }

  @Override
  public void cancel() {
    super.cancel();
    // shutdownNow attempts to cancel the submitted work, so the get() blocked in processBlobs can
    // return early. execute() then turns the resulting exception into a TaskInterruptedException.
    forkJoinPool.shutdownNow();
  }

  /**
   * Boolean.parseBoolean ignores case. A header of "true" or "TRUE" returns false here and the
   * blob is skipped. A header of "false", a missing header, or any other text such as "yes"
   * returns true and the blob is processed.
   */
  private boolean isNotDirectPathBlob(final BlobAttributes blobAttributes) {
    // Blobs without the direct-path header are treated as regular blobs
    return !Boolean.parseBoolean(blobAttributes.getHeaders().getOrDefault("BlobStore.direct-path", "false"));
  }

  private BlobAttributes getBlobAttributes(final BlobStore blobStore, final BlobId blobId) {
    return blobStore.getBlobAttributes(blobId);
  }

  private void ensureValidStatus(final BlobStore blobStore) {
    // The status is read from the blob store configuration, which is the same object updateStatus
    // changes and saves.
    ReplicationBlobStoreStatusManager.BlobStoreReplicationStatus status = replicationBlobStoreStatusManager.getReplicationStatus(blobStore.getBlobStoreConfiguration());
    log.debug(TaskLoggingMarkers.TASK_LOG_ONLY, "Blob store replication attribute status currently {}", status);
    // The backfill must not run again once the attributes are present.
    if (status == ReplicationBlobStoreStatusManager.BlobStoreReplicationStatus.ATTRIBUTES_PRESENT) {
      throw new IllegalStateException("Blob store " + blobStore + " already has attributes present");
    }
  }

  private void updateStatus(
      final BlobStore blobStore,
      final ReplicationBlobStoreStatusManager.BlobStoreReplicationStatus status) throws Exception
  {
    BlobStoreConfiguration blobStoreConfiguration = blobStore.getBlobStoreConfiguration();
    // The status is set on the configuration object first, and blobStoreManager.update then
    // receives that already-modified configuration. Reversing these two lines would hand over the
    // old status.
    replicationBlobStoreStatusManager.setReplicationStatus(blobStoreConfiguration, status);
    blobStoreManager.update(blobStoreConfiguration);
  }

  private interface Messages
      extends MessageBundle
  {
    @DefaultMessage("Run replication blob attribute backfill task")
    String message();
  }
}
