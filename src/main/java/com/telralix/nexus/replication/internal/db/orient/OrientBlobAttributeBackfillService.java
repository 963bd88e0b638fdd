/*
 * Orient counterpart of the blob attribute backfill. It resolves the repository named in the
 * blob's attributes and opens a storage transaction from that repository's StorageFacet. Inside
 * the transaction it finds the asset whose blob_ref property equals this blob's ref string and has
 * the transaction attach that asset's metadata to the blob. A missing repository is only logged. A
 * missing asset still commits the transaction, with nothing changed.
 */
package com.telralix.nexus.replication.internal.db.orient;

import com.telralix.nexus.replication.internal.BlobAttributeBackfillService;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.blobstore.api.BlobAttributes;
import org.sonatype.nexus.blobstore.api.BlobId;
import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.storage.StorageTx;

import static com.google.common.base.Preconditions.checkNotNull;

@Named
public class OrientBlobAttributeBackfillService
    extends ComponentSupport
    implements BlobAttributeBackfillService
{

  private final RepositoryManager repositoryManager;
  private final NodeAccess nodeAccess;


  @Inject
  public OrientBlobAttributeBackfillService(
      final RepositoryManager repositoryManager, final NodeAccess nodeAccess)
  {
    this.repositoryManager = checkNotNull(repositoryManager);
    this.nodeAccess = checkNotNull(nodeAccess);
  }

  @Override
  public void backfillBlobAttributes(
      final BlobStore blobStore, final BlobId blobId, final BlobAttributes blobAttributes)
  {
    String repositoryName = getRepositoryName(blobAttributes);
    Repository repository = repositoryManager.get(repositoryName);
    if (repository != null) {
      // try-with-resources closes the transaction in all cases. If doBackfillBlobAttributes
      // throws, commit is skipped and the transaction is closed uncommitted.
      try (StorageTx tx = repository.facet(StorageFacet.class).txSupplier().get()) {
        tx.begin();
        doBackfillBlobAttributes(tx, blobStore, blobId);
        tx.commit();
      }
    }
    else {
      log.warn("repository {} referenced by blob {} does not exist.", repositoryName, blobId);
    }
  }

  private void doBackfillBlobAttributes(final StorageTx tx, final BlobStore blobStore, final BlobId blobId) {

    // The ref's string form is compared with the stored blob_ref property. It is built from this
    // node's id, the blob store's configured name and the unique blob id, matching how assets
    // record the blob they own.
    BlobRef blobRef = new BlobRef(nodeAccess.getId(), blobStore.getBlobStoreConfiguration().getName(),
        blobId.asUniqueString());

    Asset asset = tx.findAssetWithProperty("blob_ref", blobRef.toString());
    // A null result means no asset in this repository references the blob, so there is nothing to
    // attach.
    if (asset != null ) {
      tx.attachAssetMetadata(asset, blobId);
    }
  }
}
