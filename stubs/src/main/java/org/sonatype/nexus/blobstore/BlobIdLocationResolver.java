// Stand-in for the host: resolves where a blob's files sit inside a blob store.
package org.sonatype.nexus.blobstore;

import org.sonatype.nexus.blobstore.api.BlobId;

/**
 * Gives the location (relative path, without extension) of a blob's {@code .bytes} and {@code .properties} files.
 */
public interface BlobIdLocationResolver
{
  String getLocation(BlobId blobId);
}
