// Stand-in for the host: username and password for an outbound HTTP client.
package org.sonatype.nexus.httpclient.config;

import javax.annotation.Nullable;

import org.sonatype.nexus.crypto.secrets.Secret;

public class UsernameAuthenticationConfiguration
{
  private String username;

  private String password;

  public String getUsername() {
    return username;
  }

  public void setUsername(final String username) {
    this.username = username;
  }

  @Nullable
  public String getPassword() {
    return password;
  }

  public void setPassword(@Nullable final String password) {
    this.password = password;
  }

  /**
   * Takes the password from a stored secret.
   */
  public void setPassword(@Nullable final Secret password) {
    this.password = password == null ? null : new String(password.decrypt());
  }
}
