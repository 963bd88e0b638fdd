// Stand-in for the host: current time in UTC.
package org.sonatype.nexus.common.time;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;

public final class UTC
{
  private UTC() {
  }

  public static OffsetDateTime now() {
    return OffsetDateTime.now(ZoneOffset.UTC);
  }
}
