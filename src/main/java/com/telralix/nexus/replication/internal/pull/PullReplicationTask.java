/*
 * A scheduled task that runs one pull of the service for the repository it is given. Its message
 * names the repository from the task's own configuration. The pull's per-asset results are
 * dropped, because the service already logs failures.
 */
package com.telralix.nexus.replication.internal.pull;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.RepositoryTaskSupport;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Pulls the new content of the repository's source into the proxy repository.
 */
@Named
public class PullReplicationTask
    extends RepositoryTaskSupport
{
  private final PullReplicationService pullReplicationService;

  @Inject
  public PullReplicationTask(final PullReplicationService pullReplicationService) {
    this.pullReplicationService = checkNotNull(pullReplicationService);
  }

  @Override
  protected void execute(final Repository repository) {
    pullReplicationService.pull(repository);
  }

  @Override
  protected boolean appliesTo(final Repository repository) {
    // Compares the type value with the literal proxy, so hosted and group repositories are
    // skipped.
    return "proxy".equals(repository.getType().getValue());
  }

  @Override
  public String getMessage() {
    return "Pull replicated content into " + getConfiguration().getString(REPOSITORY_NAME_FIELD_ID);
  }
}
