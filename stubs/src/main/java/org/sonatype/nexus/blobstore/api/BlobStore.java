// Stand-in for the host: a blob store.
package org.sonatype.nexus.blobstore.api;

import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * A named store of blobs plus raw (non-blob) objects.
 */
public interface BlobStore
{
  BlobStoreConfiguration getBlobStoreConfiguration();

  RawObjectAccess getRawObjectAccess();

  /**
   * Ids of all blobs in the store; the caller closes the stream.
   */
  Stream<BlobId> getBlobIdStream();

  @Nullable
  BlobAttributes getBlobAttributes(BlobId blobId);
}
