// Stand-in for the host: a role held in memory, granting privileges by id.
package org.sonatype.nexus.security.config.memory;

import java.util.Collections;
import java.util.Set;

public class MemoryCRole
{
  private final String id;

  private final String name;

  private final String description;

  private final Set<String> privileges;

  public MemoryCRole(final String id, final String name, final String description, final Set<String> privileges) {
    this.id = id;
    this.name = name;
    this.description = description;
    this.privileges = Collections.unmodifiableSet(privileges);
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public Set<String> getPrivileges() {
    return privileges;
  }
}
