package com.telralix.nexus.replication.internal.pull;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.config.Configuration;

/**
 * A connection to a replication/pull source
 */
public class SourceConnection
{
  private static final Logger log = LoggerFactory.getLogger(SourceConnection.class);

  /**
   * The regex to parse Nexus Repository remote urls
   */
  private static final Pattern NEXUS_REPOSITORY_PATTERN = Pattern.compile("^(.+)/repository/(.+?)(/.*)?$");

  /**
   * Repository from which we are pulling
   */
  private final String repositoryName;

  /**
   * Base URL for requests, including protocol, host, and port
   */
  private final String baseUrl;

  /**
   * Username for server authentication
   */
  @Nullable
  private final String username;

  /**
   * Password name for server authentication
   * This is the name looked up in secrets management to retrieve the password
   */
  @Nullable
  private final String password;

  /**
   * Whether the trust store is used when connecting to the remote
   */
  private final boolean useTrustStore;

  /**
   * Timeout connecting to the remote, in seconds
   */
  private final Integer timeoutSeconds;

  /**
   * Create a SourceConnection from the provided information
   */
  public SourceConnection(
      final String repositoryName,
      final String baseUrl,
      @Nullable final String username,
      @Nullable final String password,
      final boolean useTrustStore,
      @Nullable final Integer timeoutSeconds)
  {
    // No validation here; from(Configuration) is the path that checks the remote URL.
    this.repositoryName = repositoryName;
    this.baseUrl = baseUrl;
    this.username = username;
    this.password = password;
    this.useTrustStore = useTrustStore;
    this.timeoutSeconds = timeoutSeconds;
  }

  public String getRepositoryName() {
    return repositoryName;
  }

  public String getBaseUrl() {
    return baseUrl;
  }

  public Optional<String> getUsername() {
    return Optional.ofNullable(username);
  }

  public Optional<String> getPassword() {
    return Optional.ofNullable(password);
  }

  public boolean isUseTrustStore() {
    return useTrustStore;
  }

  /**
   * May be null, meaning no timeout was configured.
   */
  public Integer getTimeoutSeconds() {
    return timeoutSeconds;
  }

  /**
   * Generate a SourceConnection from the provided repository.
   *
   * @param repository source to generate from
   * @return The SourceConnection, if one could be generated
   */
  public static Optional<SourceConnection> from(Repository repository) {
    return from(repository.getConfiguration());
  }

  /**
   * Generate a SourceConnection from the provided configuration.
   *
   * @param originalConfig source to generate from
   * @return The SourceConnection, if one could be generated
   */
  public static Optional<SourceConnection> from(Configuration originalConfig) {
    // Works on a copy so attributes read or created below do not touch the repository's
    // configuration.
    Configuration config = originalConfig.copy();
    NestedAttributesMap proxyAttributes = config.attributes("proxy");
    if (proxyAttributes == null) {
      return Optional.empty();
    }
    String remoteUrl = proxyAttributes.get("remoteUrl", String.class);
    // Non-proxy repositories, or proxies without a URL, yield no connection rather than an error.
    if (remoteUrl == null || remoteUrl.isEmpty()) {
      return Optional.empty();
    }
    else {
      Matcher matcher = NEXUS_REPOSITORY_PATTERN.matcher(remoteUrl);
      // Only URLs containing "/repository/<name>" are accepted; anything else is logged and
      // skipped.
      if (!matcher.matches()) {
        log.error("Remote url of repository {} is not a Nexus Repository - {}", config.getRepositoryName(), remoteUrl);
        return Optional.empty();
      }

      String baseUrl = matcher.group(1);
      String repositoryName = matcher.group(2);

      NestedAttributesMap httpclient = config.attributes("httpclient");

      NestedAttributesMap authentication = httpclient.child("authentication");
      String username = authentication.get("username", String.class);
      // This is a secret name resolved later through the secrets service, not the plain password.
      String password = authentication.get("password", String.class);

      boolean useTrustStore = httpclient.child("connection").get("useTrustStore", false);

      // Stored numbers may arrive as any Number type, so they are narrowed to Integer while
      // keeping null.
      Integer timeoutSeconds = toInt(httpclient.child("connection").get("timeout", Number.class));

      return Optional.of(
          new SourceConnection(repositoryName, baseUrl, username, password, useTrustStore, timeoutSeconds));
    }
  }

  /**
   * Fractional values are truncated by intValue.
   */
  protected static Integer toInt(Number num) {
    return num == null ? null : num.intValue();
  }
}
