// Stand-in for the host: a blob store's name, type and nested attributes.
package org.sonatype.nexus.blobstore.api;

import java.util.LinkedHashMap;
import java.util.Map;

import org.sonatype.nexus.common.collect.NestedAttributesMap;

public class BlobStoreConfiguration
{
  private String name;

  private String type;

  private Map<String, Map<String, Object>> attributes = new LinkedHashMap<>();

  public String getName() {
    return name;
  }

  public void setName(final String name) {
    this.name = name;
  }

  /**
   * E.g. "File" or "Group".
   */
  public String getType() {
    return type;
  }

  public void setType(final String type) {
    this.type = type;
  }

  public Map<String, Map<String, Object>> getAttributes() {
    return attributes;
  }

  public void setAttributes(final Map<String, Map<String, Object>> attributes) {
    this.attributes = attributes;
  }

  /**
   * The attributes under the key, backed by this configuration (created empty if absent).
   */
  public NestedAttributesMap attributes(final String key) {
    return new NestedAttributesMap(key, attributes.computeIfAbsent(key, k -> new LinkedHashMap<>()));
  }

  @Override
  public String toString() {
    return "BlobStoreConfiguration{name=" + name + ", type=" + type + ", attributes=" + attributes + "}";
  }
}
