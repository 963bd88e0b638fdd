// Stand-in for the host: the asset records of repositories, one implementation per storage mode.
package host.storage;

import javax.annotation.Nullable;

import org.sonatype.nexus.blobstore.api.BlobId;
import org.sonatype.nexus.blobstore.api.BlobRef;

/**
 * Keeps which blob each asset path of a repository points at. The blob itself is written and deleted by the caller.
 */
public interface HostContent
{
  /**
   * Adds this mode's facets to a repository that the repository manager created or loaded.
   */
  void attach(HostRepository repository);

  /**
   * Creates or replaces the asset at the path, attaches its metadata to the blob through the bound
   * {@code BlobMetadataStorage}, and posts this mode's asset events.
   *
   * @return the blob of the asset that was replaced, or null when the asset is new
   */
  @Nullable
  BlobRef put(HostRepository repository, String path, BlobRef blobRef);

  @Nullable
  BlobRef find(HostRepository repository, String path);

  /**
   * The path of the asset whose blob has this id, or null.
   */
  @Nullable
  String findPath(HostRepository repository, BlobId blobId);

  /**
   * Removes the asset and posts this mode's delete event.
   *
   * @return the blob of the removed asset, or null when there was none
   */
  @Nullable
  BlobRef delete(HostRepository repository, String path);

  /**
   * Drops all assets of a repository that is being deleted.
   */
  void remove(HostRepository repository);
}
