// Stand-in for the host: the state of a scheduled task.
package org.sonatype.nexus.scheduling;

public enum TaskState
{
  WAITING,
  RUNNING,
  OK,
  FAILED,
  CANCELED;

  public boolean isRunning() {
    return this == RUNNING;
  }
}
