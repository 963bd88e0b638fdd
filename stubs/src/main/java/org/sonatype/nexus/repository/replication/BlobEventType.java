// Stand-in for the host: kind of change to a replicated blob, with its sync log code.
package org.sonatype.nexus.repository.replication;

import javax.annotation.Nullable;

/**
 * Persisted by ordinal in queue files, so the order must not change.
 */
public enum BlobEventType
{
  ADDED("A"),
  UPDATED("U"),
  DELETED("D");

  private final String code;

  BlobEventType(final String code) {
    this.code = code;
  }

  /**
   * @return the type with the given sync log code, or null when the code is unknown
   */
  @Nullable
  public static BlobEventType fromCode(final String code) {
    for (BlobEventType type : values()) {
      if (type.code.equals(code)) {
        return type;
      }
    }
    return null;
  }
}
