// Stand-in for the blob store group module: may veto promoting a blob store to a group.
package com.telralix.nexus.blobstore.group;

import org.sonatype.nexus.blobstore.api.BlobStoreConfiguration;

public interface GroupPromoteValidator
{
  /**
   * Throws to refuse the promotion.
   */
  void validate(BlobStoreConfiguration blobStoreConfiguration);
}
