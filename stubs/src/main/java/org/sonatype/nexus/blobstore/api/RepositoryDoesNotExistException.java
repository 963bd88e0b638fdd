// Stand-in for the host: thrown when a repository name is unknown.
package org.sonatype.nexus.blobstore.api;

public class RepositoryDoesNotExistException
    extends RuntimeException
{
  public RepositoryDoesNotExistException(final String repositoryName) {
    super("Repository " + repositoryName + " does not exist");
  }
}
