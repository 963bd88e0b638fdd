// Stand-in for the host: reads the Orient bucket of a repository.
package org.sonatype.nexus.repository.storage;

public interface BucketStore
{
  /**
   * @return the bucket of the repository, attached to its document
   */
  Bucket read(String repositoryName);
}
