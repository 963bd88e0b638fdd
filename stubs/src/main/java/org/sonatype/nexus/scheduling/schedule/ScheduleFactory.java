// Stand-in for the host: makes the schedules a task can be given.
package org.sonatype.nexus.scheduling.schedule;

import java.util.Date;

import org.quartz.CronExpression;

public class ScheduleFactory
{
  public Now now() {
    return new Now();
  }

  /**
   * IllegalArgumentException when the expression is not a valid cron expression.
   */
  public Cron cron(final Date startAt, final String cronExpression) {
    if (!CronExpression.isValidExpression(cronExpression)) {
      throw new IllegalArgumentException("Invalid cron expression: " + cronExpression);
    }
    return new Cron(startAt, cronExpression);
  }
}
