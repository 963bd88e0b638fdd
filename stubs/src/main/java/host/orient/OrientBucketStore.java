// Stand-in for the host: the buckets (one per repository) of the "component" Orient database.
package host.orient;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.repository.storage.Bucket;
import org.sonatype.nexus.repository.storage.BucketStore;

@Named
@Singleton
public class OrientBucketStore
    implements BucketStore
{
  private final OrientDatabases databases;

  @Inject
  public OrientBucketStore(final OrientDatabases databases) {
    this.databases = databases;
  }

  /**
   * The repository's bucket, created when the repository has none yet.
   */
  @Override
  public Bucket read(final String repositoryName) {
    return databases.getComponent()
        .withSession(db -> AssetDocuments.readBucket(AssetDocuments.bucket(db, repositoryName)));
  }
}
