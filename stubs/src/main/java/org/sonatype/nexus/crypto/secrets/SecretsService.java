// Stand-in for the host: resolves stored secrets.
package org.sonatype.nexus.crypto.secrets;

public interface SecretsService
{
  /**
   * Returns the secret stored under the token.
   */
  Secret from(String token);
}
