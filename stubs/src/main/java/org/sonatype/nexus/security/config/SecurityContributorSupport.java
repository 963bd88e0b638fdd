// Stand-in for the host: helpers for building a security contribution.
package org.sonatype.nexus.security.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.sonatype.nexus.security.config.memory.MemoryCPrivilege;
import org.sonatype.nexus.security.config.memory.MemoryCRole;

public abstract class SecurityContributorSupport
    implements SecurityContributor
{
  public static final String APPLICATION_TYPE = "application";

  private static final List<String> CRUD_ACTIONS = Arrays.asList("create", "read", "update", "delete");

  /**
   * One application privilege per CRUD action, with id prefix-action, granting domain:action.
   */
  protected List<MemoryCPrivilege> createCrudApplicationPrivileges(final String idPrefix, final String domain) {
    List<MemoryCPrivilege> privileges = new ArrayList<>();
    for (String action : CRUD_ACTIONS) {
      String id = idPrefix + "-" + action;
      privileges.add(new MemoryCPrivilege(id, id, "Grants " + action + " on " + domain, APPLICATION_TYPE,
          Map.of("domain", domain, "actions", action)));
    }
    return privileges;
  }

  protected MemoryCRole createRole(
      final String id,
      final String name,
      final String description,
      final String... privileges)
  {
    return new MemoryCRole(id, name, description, new LinkedHashSet<>(Arrays.asList(privileges)));
  }
}
