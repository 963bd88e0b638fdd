/*
 * Adds replication sync logs to a support bundle. It collects the distinct source repositories of
 * the listed replication connections and finds each repository's blob store. It then lists the raw
 * objects under that repository's log folder and adds one bundle entry per object. Reading the
 * object is left to a ReplicationLogsGenerator, which holds the blob store's raw access and the
 * object's full path.
 */
package com.telralix.nexus.replication.internal.customizers;

import com.telralix.nexus.replication.ReplicationConnectionManager;
import com.telralix.nexus.replication.db.model.ReplicationConnection;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.blobstore.api.RawObjectAccess;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.supportzip.SupportBundle;
import org.sonatype.nexus.supportzip.SupportBundle.ContentSource;
import org.sonatype.nexus.supportzip.SupportBundleCustomizer;

import static com.google.common.base.Preconditions.checkNotNull;

@Named
@Singleton
public class ReplicationLogsCustomizer
    extends ComponentSupport
    implements SupportBundleCustomizer
{
  private static final String
      RAW_FOLDER = "raw";
  /**
   * Folder prefix for entries inside the bundle; a raw object "a.log" of repository
   * "maven-releases" becomes "log/replication-logs/maven-releases/raw/a.log".
   */
  private static final String REPLICATION_LOGS_PATH = "log/replication-logs/";

  private final ReplicationConnectionManager replicationConnectionManager;

  private final BlobStoreManager blobStoreManager;

  private final RepositoryManager repositoryManager;

  /**
   * Raw blob-store location of the logs; for repository "maven-releases" the objects are listed
   * under replication/sync_logs/maven-releases/raw.
   */
  private static final Path
      REPLICATION_LOG_PATH =
      Paths.get("replication", "sync_logs");

  @Inject
  public ReplicationLogsCustomizer(final ReplicationConnectionManager replicationConnectionManager,
                                   final BlobStoreManager blobStoreManager,
                                   final RepositoryManager repositoryManager)
  {
    this.replicationConnectionManager = checkNotNull(replicationConnectionManager);
    this.blobStoreManager = checkNotNull(blobStoreManager);
    this.repositoryManager = checkNotNull(repositoryManager);
  }

  @Override
  public void customize(final SupportBundle supportBundle) {
    extractReplicationLogs(supportBundle);
  }

  private void extractReplicationLogs(final SupportBundle supportBundle) {
    // Each source repository once, however many connections share it, so no entry is added twice.
    for (String repositoryName : replicationConnectionManager.list().stream()
        .map(ReplicationConnection::getSourceRepositoryName).distinct().collect(Collectors.toList())) {
      // A source repository that no longer exists has no logs to add.
      Repository repository = repositoryManager.get(repositoryName);
      if (repository == null) {
        continue;
      }
      // The logs are read from the blob store the repository keeps its content in, named by the
      // blobStoreName storage attribute.
      NestedAttributesMap storage = repository.getConfiguration().attributes("storage");
      String blobStoreName = storage.get("blobStoreName", String.class);
      BlobStore blobStore = blobStoreManager.get(blobStoreName);
      RawObjectAccess raw = blobStore.getRawObjectAccess();
      Path rawLogDirPath = Paths.get(repositoryName, RAW_FOLDER);
      // Each listed name is resolved back to the full raw path so that the generator can fetch it,
      // while the entry name keeps only the repository folder and the file name.
      raw.listRawObjects(REPLICATION_LOG_PATH.resolve(rawLogDirPath))
          .map(fileName -> REPLICATION_LOG_PATH.resolve(rawLogDirPath).resolve(fileName))
          .forEach(
              objectPath -> {
                // Each log file becomes its own entry at low priority.
                supportBundle.add(
                    new ReplicationLogsGenerator(ContentSource.Type.REPLICATIONLOG,
                        normalizePath(
                            REPLICATION_LOGS_PATH + rawLogDirPath.resolve(objectPath.getFileName())),
                        ContentSource.Priority.LOW, raw, objectPath));
              });
    }
  }

  // support bundle entries always use forward slashes, whatever the platform separator
  private String normalizePath(final String path) {
    return path.replace("\\", "/");
  }
}
