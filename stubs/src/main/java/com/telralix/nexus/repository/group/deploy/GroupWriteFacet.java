// Stand-in for the group deploy module: lets a group repository take writes through one member.
package com.telralix.nexus.repository.group.deploy;

import javax.annotation.Nullable;

import org.sonatype.nexus.repository.Repository;

public interface GroupWriteFacet
{
  /**
   * The member that receives writes, or null when none is set.
   */
  @Nullable
  Repository getWritableMember();
}
