// Stand-in for the host: a transaction on a repository's Orient-mode storage.
package org.sonatype.nexus.repository.storage;

import javax.annotation.Nullable;

import org.sonatype.nexus.blobstore.api.BlobId;

public interface StorageTx
    extends AutoCloseable
{
  void begin();

  void commit();

  /**
   * Ends the transaction, rolling back anything not committed.
   */
  @Override
  void close();

  /**
   * An asset of this repository whose property has the value, or null.
   */
  @Nullable
  Asset findAssetWithProperty(String propertyName, Object propertyValue);

  /**
   * Attaches the asset's (and its component's) metadata to the blob through the bound {@link BlobMetadataStorage}.
   */
  void attachAssetMetadata(Asset asset, BlobId blobId);
}
