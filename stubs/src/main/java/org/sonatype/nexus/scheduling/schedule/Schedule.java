// Stand-in for the host: when a task runs.
package org.sonatype.nexus.scheduling.schedule;

public abstract class Schedule
{
  private final String type;

  protected Schedule(final String type) {
    this.type = type;
  }

  public String getType() {
    return type;
  }
}
