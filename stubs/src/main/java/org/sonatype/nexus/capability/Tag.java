// Stand-in for the host: a key/value tag shown with a capability type.
package org.sonatype.nexus.capability;

import java.util.Objects;

import static com.google.common.base.Preconditions.checkNotNull;

public final class Tag
{
  public static final String CATEGORY = "Category";

  private final String key;

  private final String value;

  public Tag(final String key, final String value) {
    this.key = checkNotNull(key);
    this.value = checkNotNull(value);
  }

  public static Tag categoryTag(final String category) {
    return new Tag(CATEGORY, category);
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof Tag && key.equals(((Tag) o).key) && value.equals(((Tag) o).value);
  }

  @Override
  public int hashCode() {
    return Objects.hash(key, value);
  }

  @Override
  public String toString() {
    return key + "=" + value;
  }
}
