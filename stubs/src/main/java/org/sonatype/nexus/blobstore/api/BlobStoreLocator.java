// Stand-in for the host: finds the blob store behind a repository.
package org.sonatype.nexus.blobstore.api;

public interface BlobStoreLocator
{
  /**
   * @throws RepositoryDoesNotExistException when no repository has that name
   */
  BlobStore getBlobStore(String repositoryName);
}
