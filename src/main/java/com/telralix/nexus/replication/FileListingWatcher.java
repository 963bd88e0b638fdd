package com.telralix.nexus.replication;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Consumer;

import org.sonatype.goodies.lifecycle.Lifecycle;
import org.sonatype.nexus.common.app.FeatureFlag;

/**
 * A service for watching file listing file changes, for cross instance replication
 */
@FeatureFlag(name = "nexus.replication.v1.enabled")
public interface FileListingWatcher
    extends Lifecycle
{
  // Indicates whether the service is started or not
  boolean isStarted();

  /**
   * Registers a watcher for the file listing of the given replication connection. The fileListingConsumer is the
   * implementation to consume the file listing content.
   */
  void addReplicationConnection(String connectionId, Consumer<Path> fileListingConsumer);

  /**
   * Stops watching the file listing of the given replication connection.
   */
  void removeReplicationConnection(String connectionId);

  /**
   * Returns path of the file listing for replication
   */
  static Path getFileListingPath(String connectionName, String repoName) {
    // A raw object path in the blob store, e.g. connection "c1" and repository "maven" give
    // replication/c1-maven-filelisting.txt; a dash inside either name can make two pairs map to
    // the same file.
    return Paths.get("replication", connectionName+"-"+repoName+"-filelisting.txt");
  }
}
