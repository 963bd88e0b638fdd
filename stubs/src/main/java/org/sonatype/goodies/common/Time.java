// Stand-in for the host: an amount of time in a unit.
package org.sonatype.goodies.common;

import java.util.concurrent.TimeUnit;

public final class Time
{
  private final long value;

  private final TimeUnit unit;

  private Time(final long value, final TimeUnit unit) {
    this.value = value;
    this.unit = unit;
  }

  public static Time seconds(final long value) {
    return new Time(value, TimeUnit.SECONDS);
  }

  public long toMillis() {
    return unit.toMillis(value);
  }

  @Override
  public String toString() {
    return value + " " + unit.name().toLowerCase();
  }
}
