// Stand-in for the host: repository look-ups for REST resources.
package org.sonatype.nexus.repository.rest.api;

import java.util.List;

import org.sonatype.nexus.repository.Repository;

public interface RepositoryManagerRESTAdapter
{
  /**
   * Returns the named repository; throws a 404 {@code NotFoundException} when there is none.
   */
  Repository getRepository(String repositoryName);

  /**
   * Names of the group repositories that contain the named repository.
   */
  List<String> findContainingGroups(String repositoryName);
}
