// Stand-in for the host: the value shown to clients in place of a stored password.
package org.sonatype.nexus.rapture;

import javax.annotation.Nullable;

public final class PasswordPlaceholder
{
  private static final String VALUE = "#~stored-password~#";

  private PasswordPlaceholder() {
  }

  /**
   * Returns the placeholder for a stored password, or null when there is none.
   */
  @Nullable
  public static String get(@Nullable final String password) {
    return password == null ? null : VALUE;
  }

  public static boolean is(@Nullable final String value) {
    return VALUE.equals(value);
  }

  public static boolean isNot(@Nullable final String value) {
    return !is(value);
  }
}
