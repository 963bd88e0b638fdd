// Stand-in for the host: reversible encryption of stored passwords.
package org.sonatype.nexus.security;

import javax.annotation.Nullable;

public interface PasswordHelper
{
  @Nullable
  String encrypt(@Nullable String password);

  /**
   * Decrypts a value made by encrypt; a value that is not encrypted comes back unchanged.
   */
  @Nullable
  String tryDecrypt(@Nullable String encoded);
}
