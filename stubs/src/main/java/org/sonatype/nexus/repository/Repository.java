// Stand-in for the host: a repository, looked up through the repository manager.
package org.sonatype.nexus.repository;

import java.util.Optional;

import org.sonatype.nexus.repository.config.Configuration;

public interface Repository
{
  String getName();

  Format getFormat();

  Type getType();

  Configuration getConfiguration();

  /**
   * Returns the facet of the given type; throws when the repository has none.
   */
  <T> T facet(Class<T> type);

  <T> Optional<T> optionalFacet(Class<T> type);
}
