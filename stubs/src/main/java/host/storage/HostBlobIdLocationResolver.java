// Stand-in for the host: places a blob's files in volume and chapter directories chosen from its id.
package host.storage;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.blobstore.BlobIdLocationResolver;
import org.sonatype.nexus.blobstore.api.BlobId;

/**
 * {@code content/vol-NN/chap-NN/<blobId>}, NN from the id's hash, so the same id has the same location in every blob
 * store (a copied blob keeps its location).
 */
@Named
@Singleton
public class HostBlobIdLocationResolver
    implements BlobIdLocationResolver
{
  public static final String CONTENT_DIRECTORY = "content";

  @Override
  public String getLocation(final BlobId blobId) {
    String id = blobId.asUniqueString();
    int hash = id.hashCode();
    return String.format("%s/vol-%02d/chap-%02d/%s", CONTENT_DIRECTORY, Math.floorMod(hash, 43) + 1,
        Math.floorMod(hash, 47) + 1, id);
  }
}
