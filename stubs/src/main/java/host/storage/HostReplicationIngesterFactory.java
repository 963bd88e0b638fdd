// Stand-in for the host: finds the replication ingester bound under a format's name.
package host.storage;

import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.repository.replication.ReplicationIngester;
import org.sonatype.nexus.repository.replication.ReplicationIngesterFactory;

@Named
@Singleton
public class HostReplicationIngesterFactory
    implements ReplicationIngesterFactory
{
  private final Map<String, ReplicationIngester> ingesters;

  @Inject
  public HostReplicationIngesterFactory(final Map<String, ReplicationIngester> ingesters) {
    this.ingesters = ingesters;
  }

  @Nullable
  @Override
  public ReplicationIngester find(final String format) {
    return ingesters.get(format);
  }
}
