// Stand-in for the host: the repository manager service.
package org.sonatype.nexus.repository.manager;

import javax.annotation.Nullable;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.config.Configuration;

public interface RepositoryManager
{
  Iterable<Repository> browse();

  /**
   * Repositories whose storage uses the named blob store.
   */
  Iterable<Repository> browseForBlobStore(String blobStoreName);

  @Nullable
  Repository get(String name);

  /**
   * Replaces the configuration of the repository it names and posts a {@link RepositoryUpdatedEvent}.
   */
  Repository update(Configuration configuration) throws Exception;
}
