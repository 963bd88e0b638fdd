// Stand-in for the host: base of content facets, holding their stores, repository id and metadata storage.
package org.sonatype.nexus.repository.content.facet;

import org.sonatype.nexus.repository.storage.BlobMetadataStorage;

import static com.google.common.base.Preconditions.checkNotNull;

public abstract class ContentFacetSupport
    implements ContentFacet
{
  private final ContentFacetStores stores;

  private final int contentRepositoryId;

  private final BlobMetadataStorage blobMetadataStorage;

  protected ContentFacetSupport(
      final ContentFacetStores stores,
      final int contentRepositoryId,
      final BlobMetadataStorage blobMetadataStorage)
  {
    this.stores = checkNotNull(stores);
    this.contentRepositoryId = contentRepositoryId;
    this.blobMetadataStorage = checkNotNull(blobMetadataStorage);
  }

  public ContentFacetStores stores() {
    return stores;
  }

  /**
   * The id of this repository within the content store.
   */
  public int contentRepositoryId() {
    return contentRepositoryId;
  }

  public BlobMetadataStorage blobMetadataStorage() {
    return blobMetadataStorage;
  }
}
