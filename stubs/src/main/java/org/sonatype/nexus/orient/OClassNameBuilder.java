// Stand-in for the host: builds the Orient class name of an entity type.
package org.sonatype.nexus.orient;

import static com.google.common.base.Preconditions.checkState;

/**
 * The class name is the type name itself, e.g. {@code replication_connection}.
 */
public class OClassNameBuilder
{
  private String type;

  public OClassNameBuilder type(final String type) {
    this.type = type;
    return this;
  }

  public String build() {
    checkState(type != null, "type not set");
    return type;
  }
}
