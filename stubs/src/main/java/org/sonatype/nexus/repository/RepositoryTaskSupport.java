// Stand-in for the host: base of tasks that run once per repository named by "repositoryName" ("*" = all).
package org.sonatype.nexus.repository;

import java.util.Collections;

import javax.inject.Inject;

import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.scheduling.TaskSupport;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

public abstract class RepositoryTaskSupport
    extends TaskSupport
{
  public static final String REPOSITORY_NAME_FIELD_ID = "repositoryName";

  public static final String ALL_REPOSITORIES = "*";

  private RepositoryManager repositoryManager;

  @Inject
  public void install(final RepositoryManager repositoryManager) {
    this.repositoryManager = checkNotNull(repositoryManager);
  }

  /**
   * Runs {@link #execute(Repository)} for each named repository that {@link #appliesTo(Repository)}, until
   * the task is canceled.
   */
  @Override
  protected Object execute() throws Exception {
    String repositoryName = getConfiguration().getString(REPOSITORY_NAME_FIELD_ID);
    checkArgument(repositoryName != null, "Missing task setting %s", REPOSITORY_NAME_FIELD_ID);
    Iterable<Repository> repositories;
    if (ALL_REPOSITORIES.equals(repositoryName)) {
      repositories = repositoryManager.browse();
    }
    else {
      Repository repository = repositoryManager.get(repositoryName);
      checkState(repository != null, "Repository %s not found", repositoryName);
      repositories = Collections.singletonList(repository);
    }
    for (Repository repository : repositories) {
      if (isCanceled()) {
        break;
      }
      if (appliesTo(repository)) {
        execute(repository);
      }
    }
    return null;
  }

  protected abstract void execute(Repository repository);

  protected abstract boolean appliesTo(Repository repository);
}
