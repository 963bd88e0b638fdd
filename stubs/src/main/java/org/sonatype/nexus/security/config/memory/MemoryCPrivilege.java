// Stand-in for the host: a privilege held in memory.
package org.sonatype.nexus.security.config.memory;

import java.util.Map;

public class MemoryCPrivilege
{
  private final String id;

  private final String name;

  private final String description;

  private final String type;

  private final Map<String, String> properties;

  public MemoryCPrivilege(
      final String id,
      final String name,
      final String description,
      final String type,
      final Map<String, String> properties)
  {
    this.id = id;
    this.name = name;
    this.description = description;
    this.type = type;
    this.properties = Map.copyOf(properties);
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

  public String getType() {
    return type;
  }

  public Map<String, String> getProperties() {
    return properties;
  }
}
