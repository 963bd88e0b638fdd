// Stand-in for the host: one asset of the in-memory datastore content store.
package host.datastore;

import java.time.OffsetDateTime;
import java.util.Map;
import java.util.Optional;

import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.content.AssetBlob;
import org.sonatype.nexus.repository.content.AssetInfo;
import org.sonatype.nexus.repository.content.Component;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;

/**
 * A path with its blob; assets have no component. A replaced asset is a new instance keeping id and created.
 */
public class DatastoreAsset
    implements FluentAsset, AssetInfo, AssetBlob
{
  private final long id;

  private final String path;

  private final BlobRef blobRef;

  private final Map<String, String> checksums;

  private final NestedAttributesMap attributes;

  private final OffsetDateTime created;

  private final OffsetDateTime addedToRepository;

  public DatastoreAsset(
      final long id,
      final String path,
      final BlobRef blobRef,
      final Map<String, String> checksums,
      final NestedAttributesMap attributes,
      final OffsetDateTime created,
      final OffsetDateTime addedToRepository)
  {
    this.id = id;
    this.path = path;
    this.blobRef = blobRef;
    this.checksums = checksums;
    this.attributes = attributes;
    this.created = created;
    this.addedToRepository = addedToRepository;
  }

  public long id() {
    return id;
  }

  @Override
  public String path() {
    return path;
  }

  @Override
  public Optional<Component> component() {
    return Optional.empty();
  }

  @Override
  public Optional<AssetBlob> blob() {
    return Optional.of(this);
  }

  @Override
  public BlobRef blobRef() {
    return blobRef;
  }

  @Override
  public Map<String, String> checksums() {
    return checksums;
  }

  @Override
  public NestedAttributesMap attributes() {
    return attributes;
  }

  public OffsetDateTime created() {
    return created;
  }

  @Override
  public OffsetDateTime addedToRepository() {
    return addedToRepository;
  }

  @Override
  public String toString() {
    return path + "{blob=" + blobRef + ", addedToRepository=" + addedToRepository + "}";
  }
}
