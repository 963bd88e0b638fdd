// Stand-in for the blob store group module: may veto a group member removal task.
package com.telralix.nexus.blobstore.group.tasks;

public interface BlobStoreGroupMemberRemovalTaskValidator
{
  /**
   * Throws to refuse the task.
   */
  void validate(BlobStoreGroupMemberRemovalTaskConfiguration configuration);
}
