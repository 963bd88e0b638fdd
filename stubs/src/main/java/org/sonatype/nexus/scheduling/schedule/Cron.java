// Stand-in for the host: run the task repeatedly by a (Quartz syntax) cron expression, from a start date.
package org.sonatype.nexus.scheduling.schedule;

import java.util.Date;

import static com.google.common.base.Preconditions.checkNotNull;

public class Cron
    extends Schedule
{
  public static final String TYPE = "cron";

  private final Date startAt;

  private final String cronExpression;

  public Cron(final Date startAt, final String cronExpression) {
    super(TYPE);
    this.startAt = new Date(checkNotNull(startAt).getTime());
    this.cronExpression = checkNotNull(cronExpression);
  }

  public Date getStartAt() {
    return new Date(startAt.getTime());
  }

  public String getCronExpression() {
    return cronExpression;
  }
}
