// Stand-in for the host: the replication ingester of the raw format.
package host.storage;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.repository.replication.ReplicationIngester;

@Named("raw")
@Singleton
public class RawReplicationIngester
    extends HostReplicationIngesterSupport
    implements ReplicationIngester
{
  @Inject
  public RawReplicationIngester(
      final HostRepositoryManager repositoryManager,
      final HostBlobStoreManager blobStoreManager,
      final HostContent content,
      final NodeAccess nodeAccess)
  {
    super(repositoryManager, blobStoreManager, content, nodeAccess);
  }
}
