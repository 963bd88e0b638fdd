/*
 * Helper operations for replication connections on the source and target sides. They delete
 * connections, find blob stores and target repositories, and remove replication objects from a
 * blob store's raw storage: file listings, the lock file and sync logs. Every blob store is
 * resolved from the blobStoreName attribute in a repository's storage configuration.
 */
package com.telralix.nexus.replication.internal;

import com.telralix.nexus.replication.ReplicationConnectionManager;
import com.telralix.nexus.replication.TargetInstanceConnector;
import com.telralix.nexus.replication.db.model.ReplicationConnection;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.blobstore.api.RawObjectAccess;
import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;

@Named
@FeatureFlag(name = "nexus.replication.v1.enabled")
public class ReplicationService extends ComponentSupport {

  /**
   * Sync logs for a repository sit under this prefix, in a folder named after the repository, with
   * a raw subfolder.
   */
  private final String SYNC_LOG_PATH = "replication/sync_logs/";

  /**
   * The lock file path is relative to the blob store's raw object root.
   */
  private Path LOCK_FILE_PATH = Paths.get("replicator-running.lock");

  private Path FILE_LISTING_PATH = Paths.get("replication");

  /**
   * A raw object counts as a file listing only when its name ends with this suffix.
   */
  private final String FILE_LISTING_SUFFIX = "-filelisting.txt";

  private final TargetInstanceConnector targetInstanceConnector;

  private final ReplicationConnectionManager replicationConnectionManager;

  private final RepositoryManager repositoryManager;

  private final BlobStoreManager blobStoreManager;

  @Inject
  public ReplicationService(final TargetInstanceConnector targetInstanceConnector, final ReplicationConnectionManager replicationConnectionManager, final RepositoryManager repositoryManager, final BlobStoreManager blobStoreManager)
  {
    this.targetInstanceConnector = Objects.requireNonNull(targetInstanceConnector);
    this.replicationConnectionManager = Objects.requireNonNull(replicationConnectionManager);
    this.repositoryManager = Objects.requireNonNull(repositoryManager);
    this.blobStoreManager = Objects.requireNonNull(blobStoreManager);
  }

  /**
   * Asks the target instance to disable replication, then deletes the connection locally; the
   * result is whatever the connection manager's delete returns.
   */
  public boolean deleteConnection(ReplicationConnection replicationConnection) {

    try {
      targetInstanceConnector.disableReplication(replicationConnection);
    }
    catch (final ReplicationConnectionException e) {
      // The cause's stack trace is logged only when debug logging is on, to keep error logs short.
      if (log.isDebugEnabled() && e.getCause() != null) {
        log.error(e.getMessage(), e.getCause());
      }
      else {
        log.error(e.getMessage());
      }
    }

    return replicationConnectionManager.delete(replicationConnection.getId());
  }

  /**
   * Maps each connection's source repository to its blob store. Connections whose source
   * repository no longer exists are skipped, and the Set collapses connections that share a blob
   * store into one entry.
   */
  public Set<BlobStore> getSourceBlobStores(Collection<ReplicationConnection> connections)
  {
    return connections
      .stream()
      .map(ReplicationConnection::getSourceRepositoryName)
      .map(repositoryManager::get)
      .filter(Objects::nonNull)
      .map(this::getBlobStore)
      .collect(Collectors.toSet());
  }

  /**
   * Scans every repository and keeps those that isTargetRepository accepts.
   */
  public List<Repository> getTargetRepositories() {
    return StreamSupport.stream(repositoryManager.browse().spliterator(), false)
      .filter(this::isTargetRepository)
      .collect(Collectors.toList());
  }

  public void deleteFileListing(final BlobStore blobStore) {
    RawObjectAccess rawObjectAccess = blobStore.getRawObjectAccess();
    // each connection's listing, named as FileListingWatcher.getFileListingPath names it
    try (Stream<String> names = rawObjectAccess.listRawObjects(FILE_LISTING_PATH)) {
      // Only names with the listing suffix are deleted; other objects under the same path are left
      // alone.
      names.filter(name -> name.endsWith(FILE_LISTING_SUFFIX))
          .forEach(name -> rawObjectAccess.deleteRawObject(FILE_LISTING_PATH.resolve(name)));
    }
  }

  /**
   * Checks first, so a missing lock file is not an error.
   */
  public void deleteLockFile(final BlobStore blobStore) {
    RawObjectAccess rawObjectAccess = blobStore.getRawObjectAccess();
    if (rawObjectAccess.hasRawObject(LOCK_FILE_PATH)) {
      rawObjectAccess.deleteRawObject(LOCK_FILE_PATH);
    }
  }

  public void deleteSourceSyncLogs(final ReplicationConnection connection) {
    log.info("delete sync_logs for {}", connection.getName());
    Repository sourceRepository = repositoryManager.get(connection.getSourceRepositoryName());
    // A source repository that no longer exists has no sync logs left to delete.
    if (sourceRepository == null) {
      return;
    }
    BlobStore blobStore = getBlobStore(sourceRepository);
    RawObjectAccess rawObjectAccess = blobStore.getRawObjectAccess();
    // For destination repository "copy", this clears replication/sync_logs/copy/raw, then
    // replication/sync_logs/copy.
    rawObjectAccess.deleteRawObjectsInPath(Paths.get(SYNC_LOG_PATH, connection.getDestinationRepositoryName(), "raw"));
    rawObjectAccess.deleteRawObjectsInPath(Paths.get(SYNC_LOG_PATH, connection.getDestinationRepositoryName()));
  }

  /**
   * Uses the same layout as deleteSourceSyncLogs, but keyed by the target repository's own name
   * rather than a connection's destination name.
   */
  public void deleteTargetSyncLogs(final Repository targetRepository) {
    log.info("delete sync_logs for {}", targetRepository.getName());
    BlobStore blobStore = getBlobStore(targetRepository);
    RawObjectAccess rawObjectAccess = blobStore.getRawObjectAccess();
    rawObjectAccess.deleteRawObjectsInPath(Paths.get(SYNC_LOG_PATH, targetRepository.getName(), "raw"));
    rawObjectAccess.deleteRawObjectsInPath(Paths.get(SYNC_LOG_PATH, targetRepository.getName()));
  }

  public BlobStore getBlobStore(final Repository repository) {
    String name = (String) repository.getConfiguration().attributes("storage").get("blobStoreName");
    return blobStoreManager.get(name);
  }

  private boolean isTargetRepository(final Repository repository) {
    // Only the presence of the "enabled" attribute is checked, not its value, so any non-null
    // value marks a target.
    if (repository.getConfiguration().attributes("replication").get("enabled") != null) {
      return true;
    }
    return false;
  }
}
