/*
 * Writes a file listing for one replication connection into the raw object area of the blob store
 * used by the connection's source repository. It looks up the connection, then the repository,
 * then the blob store, and stops with a log message if any of them is missing. If a listing
 * already exists at the connection's path, it asks the queue manager to start watching instead of
 * writing. Otherwise it takes the connection's next queued batch, keeps the events the filter
 * accepts and writes two lines per event. A successful write leads to removeInUse on the batch,
 * and a failed write leads to clearInUse.
 */
package com.telralix.nexus.replication.internal;

import com.telralix.nexus.replication.ReplicationConnectionManager;
import com.telralix.nexus.replication.ReplicationQueueManager;
import com.telralix.nexus.replication.db.model.ReplicationConnection;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.blobstore.BlobIdLocationResolver;
import org.sonatype.nexus.blobstore.api.BlobId;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.replication.BlobEvent;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.telralix.nexus.replication.FileListingWatcher.getFileListingPath;
import static java.nio.charset.StandardCharsets.UTF_8;

@Singleton
@Named
@FeatureFlag(name = "nexus.replication.v1.enabled")
/**
 * Generates the file listings for replication connections from their queued blob events.
 */
public class FileListingGenerator
  extends ComponentSupport
{
  private final BlobIdLocationResolver blobIdLocationResolver;

  private final BlobStoreManager blobStoreManager;

  private final ReplicationQueueManager replicationQueueManager;

  private final ReplicationConnectionManager replicationConnectionManager;

  private final RepositoryManager repositoryManager;

  private final FileListingFilter fileListingFilter;

  @Inject
  public FileListingGenerator(final BlobIdLocationResolver blobIdLocationResolver,
                              final BlobStoreManager blobStoreManager,
                              final ReplicationQueueManager replicationQueueManager,
                              final ReplicationConnectionManager replicationConnectionManager,
                              final RepositoryManager repositoryManager,
                              final FileListingFilter fileListingFilter) {
    this.blobIdLocationResolver = checkNotNull(blobIdLocationResolver);
    this.blobStoreManager = checkNotNull(blobStoreManager);
    this.replicationQueueManager = checkNotNull(replicationQueueManager);
    this.replicationConnectionManager = checkNotNull(replicationConnectionManager);
    this.repositoryManager = checkNotNull(repositoryManager);
    this.fileListingFilter = checkNotNull(fileListingFilter);
  }

  /**
   * Generate the filelisting from the provided queue contents.
   *
   * @param replicationConnectionId id of replication configuration to generate listing for
   */
  public void writeFile(String replicationConnectionId) {
    final ReplicationConnection replicationConnection = replicationConnectionManager.getById(replicationConnectionId).orElse(null);

    if (replicationConnection == null) {
      log.warn("replicationConnectionId {} not found, so not generating file listing", replicationConnectionId);
      return;
    }

    final Repository repository = repositoryManager.get(replicationConnection.getSourceRepositoryName());
    if (repository == null) {
      log.debug("Source repository {} not found, so not generating file listing", replicationConnection.getSourceRepositoryName());
      return;
    }

    // The cast assumes the storage attribute named blobStoreName holds a String.
    final String blobStoreName = (String)repository.getConfiguration().attributes("storage").get("blobStoreName");
    final BlobStore blobStore = blobStoreManager.get(blobStoreName);
    if (blobStore == null) {
      log.debug("blobstore {} not found, so not generating file listing", blobStoreName);
      return;
    }

    // An existing listing at the connection's path stops generation, so no second listing is
    // written over it; the queue is not touched and watching is started instead.
    if (blobStore.getRawObjectAccess().hasRawObject(
        getFileListingPath(replicationConnection.getName(), replicationConnection.getDestinationRepositoryName()))) {
      log.trace("File listing already exists for replicationConnection {}, skipping processing.", replicationConnection.getName());
      replicationQueueManager.maybeStartWatching(replicationConnectionId);
      return;
    }

    maybeGenerate(replicationConnection, blobStore);
  }

  /**
   * Every non-empty batch taken here is followed by either removeInUse or clearInUse; an empty
   * batch calls neither.
   */
  private void maybeGenerate(ReplicationConnection replicationConnection, BlobStore blobStore) {
    // The queue size is only looked up when debug logging is on.
    if (log.isDebugEnabled()) {
      log.debug("connection {} queue size: {}", replicationConnection.getId(), replicationQueueManager.size(replicationConnection.getId()));
    }

    List<BlobEvent> batch = replicationQueueManager.takeNextBatch(replicationConnection.getId());
    List<BlobEvent> blobEvents = batch
        .stream()
        .filter(fileListingFilter)
        .collect(Collectors.toList());

    if (!blobEvents.isEmpty()) {
      log.debug("Generating filelisting for replicationConnection {}", replicationConnection.getName());
      // A failed write leads to clearInUse rather than removeInUse, so a batch whose listing could
      // not be stored is not removed.
      if (doGenerate(replicationConnection, blobStore, blobEvents)) {
        replicationQueueManager.removeInUse(replicationConnection.getId());
      }
      else {
        replicationQueueManager.clearInUse(replicationConnection.getId());
      }
    }
    else {
      // A batch that was taken and wholly filtered out is removed, so the events after it are listed.
      if (!batch.isEmpty()) {
        replicationQueueManager.removeInUse(replicationConnection.getId());
      }
      log.debug("No events queued for replicationConnection {} not generating file listing.", replicationConnection.getName());
    }
  }

  private boolean doGenerate(ReplicationConnection replicationConnection,
                             BlobStore blobStore,
                             List<BlobEvent> events)

  {
    // The whole listing is built in memory and then stored with a single putRawObject call.
    StringBuilder filelisting = new StringBuilder();
    // Events are written in the order the filtered batch keeps them. Each line ends with
    // System.lineSeparator(), so the file uses \r\n on Windows and \n elsewhere.
    for (BlobEvent event : events) {
      Path path = Paths.get(blobIdLocationResolver.getLocation(new BlobId(event.getBlobId())));
      // Backslashes become forward slashes, so the listing has the same separator when the
      // location was resolved on Windows.
      String basePath = path.toString().replace("\\", "/");
      // Each event yields two lines, one per blob file, e.g. "ADDED path.bytes" and "ADDED
      // path.properties".
      filelisting.append(event.getBlobEventType())
          .append(" ")
          .append(basePath)
          .append(".bytes")
          .append(System.lineSeparator());
      filelisting.append(event.getBlobEventType())
          .append(" ")
          .append(basePath)
          .append(".properties")
          .append(System.lineSeparator());
    }

    // This is the same path that writeFile checks for an existing listing.
    Path fileListingPath = getFileListingPath(replicationConnection.getName(), replicationConnection.getDestinationRepositoryName());
    try {
      blobStore.getRawObjectAccess().putRawObject(
          fileListingPath,
          new ByteArrayInputStream(filelisting.toString().getBytes(UTF_8)));
      log.debug("Successfully stored generated filelisting {} for replicationConnection {}",
          fileListingPath, replicationConnection.getName());
      return true;
    }
    catch (Exception e) {
      log.debug("Failed to store generated filelisting for replicationConnection {}, will remove any partial file content.",
          replicationConnection.getName(), e);
      // A failed write may have left partial content. That content is deleted, since the existence
      // check in writeFile would otherwise skip generating a listing for this connection next
      // time.
      try {
        blobStore.getRawObjectAccess().deleteRawObject(fileListingPath);
      }
      catch (Exception e1) {
        // A failed delete is only logged, and the method still returns false.
        log.warn("Failed to delete filelisting for replicationConnection {}", replicationConnection.getName(), e1);
      }
      return false;
    }
  }
}
