// Stand-in for the host: base of the events posted about a repository.
package org.sonatype.nexus.repository;

import static com.google.common.base.Preconditions.checkNotNull;

public abstract class RepositoryEvent
{
  private final Repository repository;

  protected RepositoryEvent(final Repository repository) {
    this.repository = checkNotNull(repository);
  }

  public Repository getRepository() {
    return repository;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{repository=" + repository.getName() + '}';
  }
}
