// Stand-in for the host: registry of the blob stores by name.
package org.sonatype.nexus.blobstore.api;

import javax.annotation.Nullable;

public interface BlobStoreManager
{
  @Nullable
  BlobStore get(String name);

  /**
   * Stores the given (changed) configuration of an existing blob store.
   */
  BlobStore update(BlobStoreConfiguration configuration) throws Exception;
}
