// Stand-in for the blob store group module: may veto converting a blob store into a group.
package com.telralix.nexus.blobstore.group;

import org.sonatype.nexus.blobstore.api.BlobStoreConfiguration;

public interface GroupConvertValidator
{
  /**
   * Throws to refuse the conversion.
   */
  void validate(BlobStoreConfiguration blobStoreConfiguration);
}
