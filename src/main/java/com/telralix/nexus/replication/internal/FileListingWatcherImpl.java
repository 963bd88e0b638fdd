/*
 * Watches, for each registered replication connection, whether that connection's file listing is
 * still in the blob store of its source repository, and calls the connection's consumer once that
 * file is absent. doStart sets up two executors when replication is enabled and schedules
 * watchFileListings, which walks the id-to-consumer map and asks watchFileListing whether each
 * entry is finished. An entry is dropped when its file has gone, which hands the path to the
 * consumer on a separate executor, or when its connection, source repository or blob store can no
 * longer be found. Entries whose file still exists stay in the map and are checked again on the
 * next pass. doStop clears a shared flag so a running pass ends early, then shuts both executors
 * down.
 */
package com.telralix.nexus.replication.internal;

import com.telralix.nexus.replication.FileListingWatcher;
import com.telralix.nexus.replication.ReplicationConnectionManager;
import com.telralix.nexus.replication.db.model.ReplicationConnection;

import java.nio.file.Path;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 *    Implementation of {@link FileListingWatcher} to coordinate checking for FileListings
 */
@Named
@Singleton
@FeatureFlag(name = "nexus.replication.v1.enabled")
public class FileListingWatcherImpl
    extends StateGuardLifecycleSupport
    implements FileListingWatcher
{
  /**
   * Created in doStart only when replication is enabled and set back to null in doStop; it runs
   * watchFileListings on whatever schedule executorServiceUtil sets up.
   */
  private ScheduledExecutorService scheduledExecutorService;

  /**
   * Runs consumer callbacks away from the watch thread, so a slow consumer does not hold up
   * checking the remaining entries.
   */
  private ExecutorService consumerExecutorService;

  /**
   * Maps a replication connection id to the callback that receives the file listing path once that
   * file is gone; the watch pass removes finished entries through its iterator.
   */
  private final ConcurrentMap<String, Consumer<Path>> consumerMap = new ConcurrentHashMap<>();

  /**
   * Lets a pass that is already running stop between entries once doStop has run.
   */
  private final AtomicBoolean continueWatching = new AtomicBoolean(true);

  private final BlobStoreManager blobStoreManager;

  private final ReplicationUtil replicationUtil;

  private final ReplicationConnectionManager replicationConnectionManager;

  private final RepositoryManager repositoryManager;

  private final ExecutorServiceUtil executorServiceUtil;

  @Inject
  public FileListingWatcherImpl(
      final BlobStoreManager blobStoreManager,
      final ReplicationUtil replicationUtil,
      final ReplicationConnectionManager replicationConnectionManager,
      final RepositoryManager repositoryManager,
      final ExecutorServiceUtil executorServiceUtil)
  {
    this.blobStoreManager = checkNotNull(blobStoreManager);
    this.replicationUtil = checkNotNull(replicationUtil);
    this.replicationConnectionManager = checkNotNull(replicationConnectionManager);
    this.repositoryManager = checkNotNull(repositoryManager);
    this.executorServiceUtil = checkNotNull(executorServiceUtil);
  }

  @Override
  protected void doStart() {
    // Reset before the enabled check so that, after a doStop, a later start lets passes go through
    // every entry again.
    continueWatching.set(true);
    // When replication is off, no executors are made and nothing is scheduled, so registered
    // entries are never checked.
    if (!replicationUtil.isReplicationEnabled()) {
      return;
    }
    consumerExecutorService = executorServiceUtil.newConsumerExecutorService();
    scheduledExecutorService = executorServiceUtil.newFileWatcherScheduledExecutorService();
    executorServiceUtil.scheduleFileWatcher(scheduledExecutorService, this::watchFileListings);
  }

  protected void doStop() {
    // Cleared first so a pass in progress stops at its next entry while the executors are being
    // torn down.
    continueWatching.set(false);
    if (scheduledExecutorService != null) {
      // shutdownNow interrupts running work and drops queued tasks; the field is nulled so the
      // next doStart builds a fresh executor.
      scheduledExecutorService.shutdownNow();
      scheduledExecutorService = null;
    }
    if (consumerExecutorService != null) {
      consumerExecutorService.shutdownNow();
      consumerExecutorService = null;
    }
  }

  @Override
  public void addReplicationConnection(final String replicationConnectionId, final Consumer<Path> consumer) {
    // putIfAbsent keeps the first consumer registered for an id, and a second call with the same
    // id is ignored until that id is removed.
    consumerMap.putIfAbsent(replicationConnectionId, consumer);
  }

  @Override
  public void removeReplicationConnection(final String replicationConnectionId) {
    consumerMap.remove(replicationConnectionId);
  }

  private void watchFileListings() {
    // The ConcurrentHashMap iterator is weakly consistent: it tolerates adds and removes during
    // the pass, may or may not show entries added meanwhile, and supports remove.
    Iterator<Entry<String, Consumer<Path>>> it = consumerMap.entrySet().iterator();
    // check continueWatching flag before each entry in case we need to shut down.
    while (it.hasNext() && continueWatching.get()) {
      Entry<String, Consumer<Path>> entry = it.next();
      try {
        // True means this entry is finished, either because its file is gone and the consumer was
        // handed off, or because something it depends on no longer exists.
        if (watchFileListing(entry.getKey(), entry.getValue())) {
          log.debug("Watch thread removing replicationConnection {} watch", entry.getKey());
          it.remove();
        }
      }
      catch (Exception e) {
        // A failure is only logged and the entry stays in the map, so it is retried on the next
        // pass and the entries after it are still processed.
        log.debug("Watch thread has failed with exception while processing replicationConnection {}", entry.getKey(),
            e);
      }
    }
  }

  /**
   * Resolves the connection, then its source repository, then that repository's blob store, and
   * any missing step ends the watch. For example, if the source repository was deleted,
   * repositoryManager returns null and the entry is dropped without calling the consumer.
   */
  private boolean watchFileListing(final String replicationConnectionId, final Consumer<Path> consumer) {
    // first make sure this is a valid replicationConnectionId, if not simply return true for removal
    ReplicationConnection replicationConnection =
        replicationConnectionManager.getById(replicationConnectionId).orElse(null);
    if (replicationConnection == null) {
      log.debug("Watch thread found invalid replicationConnectionId {} in watchlist", replicationConnectionId);
      return true;
    }

    // next make sure source repository is still valid, if not return true for removal
    Repository repository = repositoryManager.get(replicationConnection.getSourceRepositoryName());
    if (repository == null) {
      log.debug("Watch thread found invalid source repository name {} in watchlist",
          replicationConnection.getSourceRepositoryName());
      return true;
    }

    // get the blobstore information and make sure it is valid, if not return true for removal
    String blobStoreName = (String) repository.getConfiguration().attributes("storage").get("blobStoreName");
    BlobStore blobStore = blobStoreManager.get(blobStoreName);
    if (blobStore == null) {
      log.debug("Watch thread found invalid blobstore name {} in watchlist", blobStoreName);
      return true;
    }

    // finally check the blobstore for the file of interest, if it doesnt exist call the consumer and return true
    // for removal, otherwise return false to keep watching the replicationConnectionId.
    Path fileListingPath = FileListingWatcher
        .getFileListingPath(replicationConnection.getName(), replicationConnection.getDestinationRepositoryName());
    // The consumer fires on absence: while the listing file is present, the method returns false
    // and the entry is checked again on the next pass.
    if (!blobStore.getRawObjectAccess().hasRawObject(fileListingPath)) {
      log.debug("Watch thread found filelisting {} DOES NOT exist in blobstore {}, calling consumer", fileListingPath,
          blobStoreName);
      // The callback is queued on the consumer executor instead of running here, and the entry is
      // removed straight away, so this entry does not call its consumer a second time.
      consumerExecutorService.submit(() -> consumer.accept(fileListingPath));
      return true;
    }
    else {
      log.trace("Watch thread found file filelisting {} DOES exist in blobstore {}", fileListingPath, blobStoreName);
    }
    return false;
  }
}
