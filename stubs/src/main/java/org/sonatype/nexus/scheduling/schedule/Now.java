// Stand-in for the host: run the task once, at once.
package org.sonatype.nexus.scheduling.schedule;

public class Now
    extends Schedule
{
  public static final String TYPE = "now";

  public Now() {
    super(TYPE);
  }
}
