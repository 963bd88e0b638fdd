// Stand-in for the host: privileges and roles held in memory.
package org.sonatype.nexus.security.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.sonatype.nexus.security.config.memory.MemoryCPrivilege;
import org.sonatype.nexus.security.config.memory.MemoryCRole;

public class MemorySecurityConfiguration
{
  private final List<MemoryCPrivilege> privileges = new ArrayList<>();

  private final List<MemoryCRole> roles = new ArrayList<>();

  public void addPrivilege(final MemoryCPrivilege privilege) {
    privileges.add(privilege);
  }

  public void addRole(final MemoryCRole role) {
    roles.add(role);
  }

  public List<MemoryCPrivilege> getPrivileges() {
    return Collections.unmodifiableList(privileges);
  }

  public List<MemoryCRole> getRoles() {
    return Collections.unmodifiableList(roles);
  }
}
