// Stand-in for the host: a repository type, identified by its value ("hosted", "proxy", "group").
package org.sonatype.nexus.repository;

import java.util.Objects;

import static com.google.common.base.Preconditions.checkNotNull;

public class Type
{
  private final String value;

  public Type(final String value) {
    this.value = checkNotNull(value);
  }

  public String getValue() {
    return value;
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof Type && Objects.equals(value, ((Type) o).value);
  }

  @Override
  public int hashCode() {
    return value.hashCode();
  }

  @Override
  public String toString() {
    return value;
  }
}
