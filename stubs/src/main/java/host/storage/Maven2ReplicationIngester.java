// Stand-in for the host: the replication ingester of the maven2 format.
package host.storage;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.repository.replication.ReplicationIngester;

@Named("maven2")
@Singleton
public class Maven2ReplicationIngester
    extends HostReplicationIngesterSupport
    implements ReplicationIngester
{
  @Inject
  public Maven2ReplicationIngester(
      final HostRepositoryManager repositoryManager,
      final HostBlobStoreManager blobStoreManager,
      final HostContent content,
      final NodeAccess nodeAccess)
  {
    super(repositoryManager, blobStoreManager, content, nodeAccess);
  }
}
