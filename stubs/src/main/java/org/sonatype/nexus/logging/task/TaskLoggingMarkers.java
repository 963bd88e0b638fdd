// Stand-in for the host: log markers for task logging.
package org.sonatype.nexus.logging.task;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public final class TaskLoggingMarkers
{
  /**
   * Marks a message meant for the task's own log only.
   */
  public static final Marker TASK_LOG_ONLY = MarkerFactory.getMarker("TASK_LOG_ONLY");

  private TaskLoggingMarkers() {
  }
}
