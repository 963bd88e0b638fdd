// Stand-in for the host: failure of a blob store operation.
package org.sonatype.nexus.blobstore.api;

import javax.annotation.Nullable;

public class BlobStoreException
    extends RuntimeException
{
  public BlobStoreException(final String message, @Nullable final Throwable cause, @Nullable final BlobId blobId) {
    super(blobId == null ? message : "BlobId: " + blobId + ", " + message, cause);
  }
}
