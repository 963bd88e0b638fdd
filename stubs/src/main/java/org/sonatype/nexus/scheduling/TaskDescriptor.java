// Stand-in for the host: describes one task type to the scheduler.
package org.sonatype.nexus.scheduling;

public interface TaskDescriptor
{
  String getId();

  String getName();

  Class<? extends TaskSupport> getType();

  TaskConfiguration createTaskConfiguration();

  boolean allowConcurrentRun();

  /**
   * Checks a configuration before the scheduler takes a task of this type; throws to refuse it.
   */
  default void validate(TaskConfiguration configuration) {
  }
}
