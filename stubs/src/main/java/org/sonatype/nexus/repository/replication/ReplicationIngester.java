// Stand-in for the host: per-format ingestion of a replicated blob into a repository.
package org.sonatype.nexus.repository.replication;

public interface ReplicationIngester
{
  /**
   * Makes the repository's content match the blob that was added, updated or deleted in the blob store.
   */
  void ingestBlob(String blobId, String blobStoreName, String repositoryName, BlobEventType eventType);
}
