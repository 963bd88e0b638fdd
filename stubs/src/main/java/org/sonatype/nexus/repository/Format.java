// Stand-in for the host: a repository format, identified by its value (e.g. "maven2", "raw").
package org.sonatype.nexus.repository;

import java.util.Objects;

import static com.google.common.base.Preconditions.checkNotNull;

public class Format
{
  private final String value;

  public Format(final String value) {
    this.value = checkNotNull(value);
  }

  public String getValue() {
    return value;
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof Format && Objects.equals(value, ((Format) o).value);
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
