package com.telralix.nexus.replication.internal;

import org.sonatype.nexus.blobstore.api.BlobAttributes;
import org.sonatype.nexus.blobstore.api.BlobId;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.common.app.FeatureFlag;

/**
 * Service to backfill the attributes on blob stores for replication
 */
@FeatureFlag(name = "nexus.replication.v1.enabled")
public interface BlobAttributeBackfillService
{
  /**
   * Backfill the given blob attributes of a blob in the given blob store.
   */
  void backfillBlobAttributes(BlobStore blobStore, BlobId blobId, BlobAttributes attributes);

  /**
   * Returns null when the header is absent.
   */
  default String getRepositoryName(final BlobAttributes attributes) {
    return attributes.getHeaders().get("Bucket.repo-name");
  }
}
