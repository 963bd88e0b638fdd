/*
 * Attaches an asset's metadata to a blob that already exists in a blob store. The asset is found
 * in the content store, and its component attributes, asset attributes and blob checksums go to
 * the repository's blob metadata storage. backfillBlobAttributes resolves the repository and
 * builds a BlobRef from this node's id, the blob store's configured name and the blob id. It then
 * looks up the asset holding that ref and passes it to updateMetadata. When no asset holds the
 * ref, the Optional is empty and nothing is written.
 */
package com.telralix.nexus.replication.internal.db.datastore;

import com.telralix.nexus.replication.internal.BlobAttributeBackfillService;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.blobstore.api.BlobAttributes;
import org.sonatype.nexus.blobstore.api.BlobId;
import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.RepositoryContent;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.facet.ContentFacetSupport;
import org.sonatype.nexus.repository.content.store.AssetStore;
import org.sonatype.nexus.repository.manager.RepositoryManager;

import static com.google.common.base.Preconditions.checkNotNull;

@Named
public class BlobAttributeBackfillServiceImpl
    extends ComponentSupport
    implements BlobAttributeBackfillService
{
  private final RepositoryManager repositoryManager;
  private final NodeAccess nodeAccess;

  @Inject
  public BlobAttributeBackfillServiceImpl(
      final RepositoryManager repositoryManager, final NodeAccess nodeAccess)
  {
    this.repositoryManager = checkNotNull(repositoryManager);
    this.nodeAccess = checkNotNull(nodeAccess);
  }

  @Override
  public void backfillBlobAttributes(
      final BlobStore blobStore, final BlobId blobId, final BlobAttributes blobAttributes)
  {
    log.trace("Backfilling attributes on blob {}", blobId);

    // The repository is found from the blob's own attributes, so a blob naming a removed repository
    // is only logged.
    String repositoryName = getRepositoryName(blobAttributes);
    Repository repository = repositoryManager.get(repositoryName);
    if (repository != null) {
      // The cast to ContentFacetSupport is needed to reach stores() here and blobMetadataStorage()
      // in updateMetadata. A repository whose ContentFacet is another implementation fails this
      // cast with ClassCastException.
      ContentFacetSupport contentFacet = (ContentFacetSupport) repository.facet(ContentFacet.class);
      AssetStore<?> assetStore = contentFacet.stores().assetStore;
      // The lookup key must match the ref stored on the asset. That ref combines this node's id,
      // the blob store's configured name and the blob id in its unique string form.
      BlobRef blobRef = new BlobRef(nodeAccess.getId(),
          blobStore.getBlobStoreConfiguration().getName(),
          blobId.asUniqueString());
      assetStore.findByBlobRef(contentFacet.contentRepositoryId(), blobRef)
          .
          ifPresent(asset -> updateMetadata(contentFacet,asset, blobStore, blobRef.getBlobId()));
    }
    else {
      log.warn("repository {} referenced by blob {} does not exist.", repositoryName, blobId);
    }
  }

  private void updateMetadata(ContentFacetSupport contentFacet,
                              Asset asset,
                              BlobStore blobStore,
                              BlobId blobId)
  {
    log.trace("Updating metadata from asset {}", asset);

    // Not every asset has a component, so the component attributes are passed as null when the
    // Optional is empty.
    NestedAttributesMap attributes = asset.component().map(RepositoryContent::attributes).orElse(null);

    // The asset was found by this blob ref, so its blob Optional is expected to be present. The
    // get() call depends on that and is not guarded.
    contentFacet.blobMetadataStorage().attach(
        blobStore,
        blobId,
        attributes,
        asset.attributes(),
        asset.blob()
            .get()
            .checksums());
  }
}
