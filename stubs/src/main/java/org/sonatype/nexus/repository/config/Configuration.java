// Stand-in for the host: a repository's configuration (name, recipe, nested attributes).
package org.sonatype.nexus.repository.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.sonatype.nexus.common.collect.NestedAttributesMap;

import static com.google.common.base.Preconditions.checkNotNull;

public class Configuration
{
  private String repositoryName;

  /**
   * Format and type joined, e.g. "maven2-hosted".
   */
  private String recipeName;

  private Map<String, Map<String, Object>> attributes = new LinkedHashMap<>();

  public String getRepositoryName() {
    return repositoryName;
  }

  public void setRepositoryName(final String repositoryName) {
    this.repositoryName = repositoryName;
  }

  public String getRecipeName() {
    return recipeName;
  }

  public void setRecipeName(final String recipeName) {
    this.recipeName = recipeName;
  }

  public Map<String, Map<String, Object>> getAttributes() {
    return attributes;
  }

  public void setAttributes(final Map<String, Map<String, Object>> attributes) {
    this.attributes = checkNotNull(attributes);
  }

  /**
   * The attributes under the key, backed by this configuration; an empty section is created if absent.
   */
  public NestedAttributesMap attributes(final String key) {
    return new NestedAttributesMap(key, attributes.computeIfAbsent(key, k -> new LinkedHashMap<>()));
  }

  /**
   * A deep copy: changing the copy's attributes leaves this configuration untouched.
   */
  public Configuration copy() {
    Configuration copy = new Configuration();
    copy.repositoryName = repositoryName;
    copy.recipeName = recipeName;
    for (Entry<String, Map<String, Object>> entry : attributes.entrySet()) {
      copy.attributes.put(entry.getKey(), copyMap(entry.getValue()));
    }
    return copy;
  }

  private static Map<String, Object> copyMap(final Map<String, Object> map) {
    Map<String, Object> copy = new LinkedHashMap<>();
    map.forEach((key, value) -> copy.put(key, copyValue(value)));
    return copy;
  }

  @SuppressWarnings("unchecked")
  private static Object copyValue(final Object value) {
    if (value instanceof Map) {
      return copyMap((Map<String, Object>) value);
    }
    if (value instanceof List) {
      List<Object> list = new ArrayList<>();
      ((List<Object>) value).forEach(item -> list.add(copyValue(item)));
      return list;
    }
    return value;
  }

  @Override
  public String toString() {
    return "Configuration{repositoryName=" + repositoryName + ", recipeName=" + recipeName +
        ", attributes=" + attributes + '}';
  }
}
