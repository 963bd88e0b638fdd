package com.telralix.nexus.replication.internal;

import com.telralix.nexus.replication.ReplicationEnableException;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.scheduling.TaskInfo;
import org.sonatype.nexus.scheduling.TaskScheduler;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Utility to validate that replication can be enabled. In this situation, we must ensure that
 * no repository move or blob store group member removal task is using the repository.
 */
@Named
@Singleton
@FeatureFlag(name = "nexus.replication.v1.enabled")
public class TaskValidationUtil extends ComponentSupport {
  private final TaskScheduler taskScheduler;
  private final RepositoryManager repositoryManager;

  @Inject
  public TaskValidationUtil(final TaskScheduler taskScheduler,
                            final RepositoryManager repositoryManager) {
    this.taskScheduler = checkNotNull(taskScheduler);
    this.repositoryManager = checkNotNull(repositoryManager);
  }

  /**
   * This method will verify if there are conflicting tasks for the repository, and if there are, throw an
   * exception if any of the tasks are currently running; otherwise a warning is logged for each of them.
   *
   * @param repositoryName repository to validate against
   * @throws ReplicationEnableException any task that would interfere with replication being enabled
   */
  public void ensureNoConflictingTasks(final String repositoryName)
      throws ReplicationEnableException
  {
    // Matches move tasks that target this repository. It also matches group member removal tasks
    // when either the group or the member being removed stores this repository.
    List<TaskInfo> tasks = taskScheduler.listsTasks().stream()
        .filter(taskInfo -> isMoveTaskForRepo(taskInfo, repositoryName) ||
            isGroupMemberRemoveTaskForRepo(taskInfo, repositoryName))
        .collect(Collectors.toList());

    // The first running match throws. Warnings have already been logged for any earlier idle
    // matches.
    for (TaskInfo taskInfo : tasks) {
      if (taskInfo.getCurrentState().getState().isRunning()) {
        throw new ReplicationEnableException("Replication cannot be enabled because task " + taskInfo.getName() +
            " is currently using repository " + repositoryName);
      }

      log.warn("Task {} is configured for repository {} when attempting to enable replication; this task should " +
          "not be used with replication target repositories", taskInfo.getName(), repositoryName);
    }
  }

  private boolean isMoveTaskForRepo(final TaskInfo taskInfo, final String repositoryName) {
    if (taskInfo.getTypeId().equals("repository.move") &&
        repositoryName.equals(taskInfo.getConfiguration().getString("moveRepositoryName"))) {
      return true;
    }

    return false;
  }

  private boolean isGroupMemberRemoveTaskForRepo(final TaskInfo taskInfo, final String repositoryName) {
    // Each check browses every repository of the named blob store, so the cost grows with the
    // number of removal tasks and repositories.
    if (taskInfo.getTypeId().equals("blobstore.group.memberRemoval") &&
        (blobstoreContainsRepo(taskInfo.getConfiguration().getString("fromGroup"),
           repositoryName) ||
            blobstoreContainsRepo(
                taskInfo.getConfiguration().getString("memberToRemove"),
                repositoryName)
        )
    ) {
      return true;
    }

    return false;
  }

  private boolean blobstoreContainsRepo(final String blobstore, final String repository) {

    return StreamSupport.stream(repositoryManager.browseForBlobStore(blobstore).spliterator(), false).map
        (Repository::getName)
        .anyMatch(repoName -> repoName.equals(repository));
  }
}
