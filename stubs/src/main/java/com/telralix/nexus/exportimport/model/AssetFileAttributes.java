// Stand-in for the export/import module: the attributes of an exported asset file, kept as JSON properties.
package com.telralix.nexus.exportimport.model;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;

public class AssetFileAttributes
{
  private final Map<String, Object> attributes = new LinkedHashMap<>();

  @JsonAnyGetter
  public Map<String, Object> getAttributes() {
    return attributes;
  }

  @JsonAnySetter
  public void setAttribute(final String name, final Object value) {
    attributes.put(name, value);
  }
}
