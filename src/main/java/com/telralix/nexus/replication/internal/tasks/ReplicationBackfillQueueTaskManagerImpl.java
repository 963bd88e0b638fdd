/*
 * Schedules a one-off backfill task for a repository, unless a task of the same type is already
 * registered for that repository name. The check for an existing task and the new configuration
 * both use the descriptor's type id and repository field, so the two stay in step.
 */
package com.telralix.nexus.replication.internal.tasks;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.scheduling.TaskConfiguration;
import org.sonatype.nexus.scheduling.TaskScheduler;
import org.sonatype.nexus.scheduling.schedule.Schedule;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.telralix.nexus.replication.internal.tasks.ReplicationBackfillQueueTaskDescriptor.REPOSITORY_NAME_FIELD_ID;
import static com.telralix.nexus.replication.internal.tasks.ReplicationBackfillQueueTaskDescriptor.TYPE_ID;

@Singleton
@Named
public class ReplicationBackfillQueueTaskManagerImpl
extends ComponentSupport
implements ReplicationBackfillQueueTaskManager
{
  private final TaskScheduler taskScheduler;

  @Inject
  public ReplicationBackfillQueueTaskManagerImpl(final TaskScheduler taskScheduler) {
    this.taskScheduler = checkNotNull(taskScheduler);
  }

  @Override
  public void backfillRepository(final String repositoryName) {
    // Scans every task the scheduler lists, and repositoryName must be non-null because equals is
    // called on it. For example, if a task for maven-releases already exists, a second call for
    // maven-releases only logs.
    boolean taskExists = taskScheduler.listsTasks()
        .stream()
        .anyMatch(taskInfo -> TYPE_ID.equals(taskInfo.getConfiguration().getTypeId()) &&
            repositoryName.equals(taskInfo.getConfiguration().getString(REPOSITORY_NAME_FIELD_ID)));
    if (!taskExists) {
      log.info("Launching task to add all assets in repository {} into the replication queue.", repositoryName);
      TaskConfiguration configuration = taskScheduler.createTaskConfigurationInstance(TYPE_ID);
      configuration.setString(REPOSITORY_NAME_FIELD_ID, repositoryName);
      // A now schedule starts the task at once. The configuration carries only the repository
      // name, so the task backfills every connection that sources that repository.
      Schedule schedule = taskScheduler.getScheduleFactory().now();

      taskScheduler.scheduleTask(configuration, schedule);
    }
    else {
      log.info("Not launching task to add all assets in repository {} into the replication queue as there is already " +
          "an existing task.", repositoryName);
    }
  }

}
