// Stand-in for the host: looks up the ingester of a repository format.
package org.sonatype.nexus.repository.replication;

import javax.annotation.Nullable;

public interface ReplicationIngesterFactory
{
  /**
   * @return the ingester for the format, or null when the format has none
   */
  @Nullable
  ReplicationIngester find(String format);
}
