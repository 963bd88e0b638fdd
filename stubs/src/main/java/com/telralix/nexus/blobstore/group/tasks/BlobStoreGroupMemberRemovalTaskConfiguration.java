// Stand-in for the blob store group module: settings of the task that removes a member from a group blob store.
package com.telralix.nexus.blobstore.group.tasks;

import org.sonatype.nexus.scheduling.TaskConfiguration;

public class BlobStoreGroupMemberRemovalTaskConfiguration
    extends TaskConfiguration
{
  public static final String FROM_GROUP_KEY = "fromGroup";

  public static final String MEMBER_TO_REMOVE_KEY = "memberToRemove";

  public String getFromGroup() {
    return getString(FROM_GROUP_KEY);
  }

  public String getMemberToRemove() {
    return getString(MEMBER_TO_REMOVE_KEY);
  }
}
