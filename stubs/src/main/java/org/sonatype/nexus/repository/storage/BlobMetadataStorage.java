// Stand-in for the host: hook that attaches component/asset metadata to a stored blob.
package org.sonatype.nexus.repository.storage;

import java.util.Map;

import javax.annotation.Nullable;

import org.sonatype.nexus.blobstore.api.BlobId;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.common.collect.NestedAttributesMap;

public interface BlobMetadataStorage
{
  void attach(
      BlobStore blobStore,
      BlobId blobId,
      @Nullable NestedAttributesMap componentAttributes,
      NestedAttributesMap assetAttributes,
      @Nullable Map<String, String> checksums);
}
