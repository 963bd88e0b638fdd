/*
 * Keeps scheduled pull replication tasks in step with repository lifecycle events. Created and
 * updated events read the repository's replication attributes; when preemptive pull is on, a task
 * is scheduled if the scheduler lists none for that repository, and a continuation token is seeded
 * through the pull replication service. An update with pull turned off, or a delete, looks up the
 * matching task and removes it. Task lookup scans the scheduler's whole task list, matching on the
 * task type id and the repository name stored in the task configuration.
 */
package com.telralix.nexus.replication.internal.pull;

import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.manager.RepositoryCreatedEvent;
import org.sonatype.nexus.repository.manager.RepositoryDeletedEvent;
import org.sonatype.nexus.repository.manager.RepositoryUpdatedEvent;
import org.sonatype.nexus.scheduling.TaskConfiguration;
import org.sonatype.nexus.scheduling.TaskInfo;
import org.sonatype.nexus.scheduling.TaskScheduler;
import org.sonatype.nexus.scheduling.schedule.Schedule;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Schedules a pull replication task when a repository with preemptive pull enabled is created or updated, and
 * removes it when pull is disabled or the repository is deleted.
 */
@Component
@Singleton
@ConditionalOnProperty(name = "nexus.replication.http.enabled", havingValue = "true", matchIfMissing = true)
public class PullReplicationTaskManager
    extends ComponentSupport
    implements EventAware, EventAware.Asynchronous
{
  private final TaskScheduler taskScheduler;

  private final PullReplicationService pullReplicationService;

  /**
   * Used only to pick the cron second, so schedules for different repositories spread across the
   * minute instead of all firing at the same second.
   */
  private final Random random = new Random();

  /**
   * Quartz-style cron with a leading seconds field: putting a second in the first slot and
   * wildcards elsewhere fires once every minute at that second, for example 17 gives "17 * * * *
   * ?".
   */
  public static final String CRON_TEMPLATE = "%s * * * * ?";

  @Inject
  public PullReplicationTaskManager(final TaskScheduler taskScheduler, final PullReplicationService pullReplicationService) {
    this.taskScheduler = Objects.requireNonNull(taskScheduler);
    this.pullReplicationService = Objects.requireNonNull(pullReplicationService);
  }

  /**
   * Handlers run off the publishing thread and, with AllowConcurrentEvents, may run on several
   * threads at once.
   */
  @Subscribe
  @AllowConcurrentEvents
  public void on(final RepositoryCreatedEvent event) {
    if (pullEnabled(event.getRepository().getConfiguration())) {
      maybeCreateTask(event.getRepository().getName());
      // Runs after the task check, and only writes a token when none exists.
      pullReplicationService.setContinuationTokenIfAbsent(event.getRepository());
    }
  }

  @Subscribe
  @AllowConcurrentEvents
  public void on(final RepositoryUpdatedEvent event) {
    if (pullEnabled(event.getRepository().getConfiguration())) {
      maybeCreateTask(event.getRepository().getName());
      pullReplicationService.setContinuationTokenIfAbsent(event.getRepository());
    }
    else {
      // An update that switches preemptive pull off removes the repository's task; if none is
      // listed this does nothing.
      maybeDeleteTask(event.getRepository().getName());
    }
  }

  @Subscribe
  @AllowConcurrentEvents
  public void on(final RepositoryDeletedEvent event) {
    // Deletion removes any matching task whatever the repository's last configuration said.
    maybeDeleteTask(event.getRepository().getName());
  }

  private boolean pullEnabled(Configuration config) {
    // Reads the flag from a copy of the configuration; a missing key yields false, so repositories
    // never set up for replication get no task.
    return config.copy().attributes("replication").get("preemptivePullEnabled", false);
  }

  private Optional<TaskInfo> getPullTask(List<TaskInfo> tasks, String repositoryName) {
    // Returns the first task whose type id is the pull replication type and whose stored
    // repository name equals the given one; repositoryName is the receiver of equals, so a task
    // with no stored name simply fails to match.
    return tasks.stream()
        .filter(t -> PullReplicationTaskDescriptor.TYPE_ID.equals(t.getTypeId())
            && repositoryName.equals(t.getConfiguration().getString(PullReplicationTaskDescriptor.REPOSITORY_NAME_FIELD_ID)))
        .findFirst();
  }

  private void maybeCreateTask(final String repositoryName) {
    // Checking first keeps repeated create or update events for the same repository from adding
    // further tasks once one is listed.
    if (!getPullTask(taskScheduler.listsTasks(), repositoryName).isPresent()) {
      log.info("Scheduling pull replication task for {}", repositoryName);
      TaskConfiguration configuration = taskScheduler.createTaskConfigurationInstance(PullReplicationTaskDescriptor.TYPE_ID);
      configuration.setString(PullReplicationTaskDescriptor.REPOSITORY_NAME_FIELD_ID, repositoryName);
      // Display name only; getPullTask matches on the REPOSITORY_NAME field set above, not on this
      // name.
      configuration.setName("Replicate content: " + repositoryName);
      // run every minute at a random second
      Schedule schedule = taskScheduler.getScheduleFactory().cron(new Date(), randomCron());
      // The schedule starts now and then follows the per-repository cron.
      taskScheduler.scheduleTask(configuration, schedule);
    }
  }

  private String randomCron() {
    // nextInt(60) yields 0 to 59, every valid value of the cron seconds field.
    return String.format(CRON_TEMPLATE, random.nextInt(60));
  }

  private void maybeDeleteTask(final String repositoryName) {
    getPullTask(taskScheduler.listsTasks(), repositoryName).ifPresent(taskInfo -> {
      log.info("Deleting pull replication task for {}", repositoryName);
      taskInfo.remove();
    });
  }
}
