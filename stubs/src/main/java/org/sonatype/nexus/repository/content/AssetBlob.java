// Stand-in for the host: the blob behind an asset.
package org.sonatype.nexus.repository.content;

import java.util.Map;

import org.sonatype.nexus.blobstore.api.BlobRef;

public interface AssetBlob
{
  BlobRef blobRef();

  /**
   * Checksums by algorithm name (e.g. "sha1").
   */
  Map<String, String> checksums();
}
