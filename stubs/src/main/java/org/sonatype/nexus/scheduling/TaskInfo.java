// Stand-in for the host: a task held by the scheduler.
package org.sonatype.nexus.scheduling;

public interface TaskInfo
{
  String getId();

  String getName();

  String getTypeId();

  TaskConfiguration getConfiguration();

  CurrentState getCurrentState();

  /**
   * Removes the task from the scheduler; returns false when it was already gone.
   */
  boolean remove();

  /**
   * The task's state right now.
   */
  interface CurrentState
  {
    TaskState getState();
  }
}
