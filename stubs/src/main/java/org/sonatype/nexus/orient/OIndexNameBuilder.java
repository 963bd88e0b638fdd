// Stand-in for the host: builds the Orient index name for a class and its properties.
package org.sonatype.nexus.orient;

import java.util.ArrayList;
import java.util.List;

import static com.google.common.base.Preconditions.checkState;

/**
 * The index name is {@code <type>_<property>[_<property>...]_idx}.
 */
public class OIndexNameBuilder
{
  private String type;

  private final List<String> properties = new ArrayList<>();

  public OIndexNameBuilder type(final String type) {
    this.type = type;
    return this;
  }

  public OIndexNameBuilder property(final String property) {
    properties.add(property);
    return this;
  }

  public String build() {
    checkState(type != null, "type not set");
    checkState(!properties.isEmpty(), "no property set");
    return type + "_" + String.join("_", properties) + "_idx";
  }
}
