/*
 * Keeps the replication ingest task scheduled while the replication capability is active. When
 * that capability activates, a cron-scheduled task is created unless one with the ingest type id
 * already exists. Just before the capability is passivated, the first such task is removed. Events
 * for other capability types are ignored.
 */
package com.telralix.nexus.replication.internal;

import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;

import java.util.Date;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.capability.CapabilityEvent;
import org.sonatype.nexus.capability.CapabilityRegistry;
import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;
import org.sonatype.nexus.scheduling.TaskConfiguration;
import org.sonatype.nexus.scheduling.TaskInfo;
import org.sonatype.nexus.scheduling.TaskScheduler;
import org.sonatype.nexus.scheduling.schedule.Schedule;

@Named
@ManagedLifecycle(phase = ManagedLifecycle.Phase.TASKS)
@Singleton
@FeatureFlag(name = "nexus.replication.v1.enabled")
public class ReplicationSyncLogTaskManager
    extends StateGuardLifecycleSupport
    implements EventAware
{

  private final TaskScheduler taskScheduler;

  private final CapabilityRegistry capabilityRegistry;

  /**
   * Comes from the nexus.replication.ingest.cron property; the default 0/10 * * * * ? is a
   * seconds-first cron expression that fires every ten seconds.
   */
  private final String ingestCron;

  @Inject
  public ReplicationSyncLogTaskManager(
      final TaskScheduler taskScheduler,
      final CapabilityRegistry capabilityRegistry,
      @Named("${nexus.replication.ingest.cron:-0/10 * * * * ?}") final String ingestCron)
  {
    this.taskScheduler = Objects.requireNonNull(taskScheduler);
    this.capabilityRegistry = Objects.requireNonNull(capabilityRegistry);
    this.ingestCron = Objects.requireNonNull(ingestCron);
  }

  @AllowConcurrentEvents
  @Subscribe
  void on(final CapabilityEvent.AfterActivated event) {
    if (ReplicationCapability.TYPE.equals(event.getReference().context().type())) {
      maybeScheduleTask();
    }
  }

  @AllowConcurrentEvents
  @Subscribe
  void on(final CapabilityEvent.BeforePassivated event) {
    if (ReplicationCapability.TYPE.equals(event.getReference().context().type())) {
      taskScheduler.listsTasks().stream()
          .filter(info -> ReplicationSyncLogTaskDescriptor.TYPE_ID.equals(info.getConfiguration().getTypeId()))
          .findFirst()
          .map(t -> taskScheduler.getTaskById(t.getId()))
          .ifPresent(TaskInfo::remove);
    }
  }

  /**
   * The noneMatch check stops repeated activations from scheduling a second ingest task. The
   * schedule starts from the current time.
   */
  private void maybeScheduleTask() {
    if (taskScheduler.listsTasks().stream()
        .noneMatch(info -> ReplicationSyncLogTaskDescriptor.TYPE_ID.equals(info.getConfiguration().getTypeId())))
    {
      TaskConfiguration configuration = taskScheduler.createTaskConfigurationInstance(ReplicationSyncLogTaskDescriptor.TYPE_ID);
      Schedule schedule = taskScheduler.getScheduleFactory().cron(new Date(), ingestCron);
      taskScheduler.scheduleTask(configuration, schedule);
    }
  }
}
