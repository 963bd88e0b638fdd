// Stand-in for the host: creates, schedules and lists tasks.
package org.sonatype.nexus.scheduling;

import java.util.List;

import javax.annotation.Nullable;

import org.sonatype.nexus.scheduling.schedule.Schedule;
import org.sonatype.nexus.scheduling.schedule.ScheduleFactory;

public interface TaskScheduler
{
  ScheduleFactory getScheduleFactory();

  /**
   * A new configuration for the task type; IllegalArgumentException for an unknown type.
   */
  TaskConfiguration createTaskConfigurationInstance(String typeId);

  TaskInfo scheduleTask(TaskConfiguration configuration, Schedule schedule);

  List<TaskInfo> listsTasks();

  @Nullable
  TaskInfo getTaskById(String id);
}
