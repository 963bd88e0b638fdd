// Stand-in for the host: posted after a repository is deleted.
package org.sonatype.nexus.repository.manager;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.RepositoryEvent;

public class RepositoryDeletedEvent
    extends RepositoryEvent
{
  public RepositoryDeletedEvent(final Repository repository) {
    super(repository);
  }
}
