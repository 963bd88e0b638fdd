/*
 * Talks HTTP to the replication endpoints of a remote repository manager described by a
 * SourceConnection. validateSuitableRemote asks the remote's info endpoint whether pulling is
 * possible and reports failure as an empty result. fetchAssets asks the fetch endpoint for assets,
 * optionally limited by a date and path regexes, and reports failure as
 * SourceUnavailableException. Both build a fresh client per call through createHttpClient, which
 * applies the connection's credentials, timeout and trust store setting, and close it when the
 * call ends. Prototype scope gives each injection point its own instance.
 */
package com.telralix.nexus.replication.internal.pull;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.telralix.nexus.replication.rest.model.HttpPullRepositoryInfoXO;
import com.telralix.nexus.replication.rest.model.HttpPullResponseXO;

import jakarta.inject.Inject;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.goodies.common.Time;
import org.sonatype.nexus.common.encoding.EncodingUtil;
import org.sonatype.nexus.crypto.secrets.SecretsService;
import org.sonatype.nexus.httpclient.HttpClientManager;
import org.sonatype.nexus.httpclient.HttpClientPlan;
import org.sonatype.nexus.httpclient.PreemptiveAuthHttpRequestInterceptor;
import org.sonatype.nexus.httpclient.config.ConfigurationCustomizer;
import org.sonatype.nexus.httpclient.config.ConnectionConfiguration;
import org.sonatype.nexus.httpclient.config.HttpClientConfiguration;
import org.sonatype.nexus.httpclient.config.UsernameAuthenticationConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Connector client to a pull/replication source
 * This class is responsible for fetching data from a source of replication
 */
@Component
@ConditionalOnProperty(name = "nexus.replication.http.enabled", havingValue = "true", matchIfMissing = true)
@Scope("prototype")
public class SourceInstanceConnector
    extends ComponentSupport
{
  private final HttpClientManager httpClientManager;

  private final SecretsService secretsService;

  @Inject
  public SourceInstanceConnector(HttpClientManager httpClientManager, SecretsService secretsService) {
    this.httpClientManager = httpClientManager;
    // Resolves the password name held by a SourceConnection into the secret used for
    // authentication.
    this.secretsService = Preconditions.checkNotNull(secretsService);
  }

  /**
   * Parses JSON response bodies into the response models for both request methods.
   */
  ObjectMapper objectMapper = new ObjectMapper();

  /**
   * Fetches a list of assets to pull from the given source
   *
   * @param addedToRepository the date of the oldest asset to fetch
   * @return the response from the source
   */
  public HttpPullResponseXO fetchAssets(
      final SourceConnection sourceConnection,
      @Nullable final OffsetDateTime addedToRepository,
      @Nullable final List<String> regexList) throws SourceUnavailableException
  {
    // Objects.toString turns a null date into null, so no addedToRepository parameter is added;
    // otherwise the date's ISO-8601 text with its offset is sent.
    URI fetchUri = buildFetchUri(sourceConnection, Objects.toString(addedToRepository, null), regexList);
    log.debug("Fetching assets from: {}", fetchUri);
    HttpGet request = new HttpGet(fetchUri);
    // try-with-resources closes the per-call client after the body is read or an error is thrown.
    try (final CloseableHttpClient httpClient = createHttpClient(sourceConnection)) {
      log.debug("Executing request");
      final HttpResponse response = httpClient.execute(request);
      log.debug("Received response");
      try {
        int statusCode = response.getStatusLine().getStatusCode();
        log.debug("Response status code: {}", statusCode);
        if (statusCode != HttpStatus.SC_OK) {
          // HttpResponseException is an IOException, so any non-200 status ends up wrapped in
          // SourceUnavailableException by the catch below.
          throw new HttpResponseException(statusCode, response.getStatusLine().getReasonPhrase());
        }
        return objectMapper.readValue(response.getEntity().getContent(), HttpPullResponseXO.class);
      }
      finally {
        // Drains the body in every case, after parsing or after a non-200 status, so the
        // connection is released before the client closes.
        EntityUtils.consume(response.getEntity());
      }
    }
    catch (IOException e) {
      // Connection failures, non-200 statuses and unparsable JSON all surface as this checked
      // exception with the original cause attached.
      throw new SourceUnavailableException("Unable to fetch list of assets", e);
    }
  }

  @VisibleForTesting
  URI buildFetchUri(
      SourceConnection sourceConnection,
      @Nullable final String addedToRepository,
      @Nullable final List<String> regexList) throws SourceUnavailableException
  {
    try {
      // Produces <base URL>/service/rest/internal/replication/<remote repository name>/fetch,
      // using the base URL and name parsed from the proxy's remote URL.
      URIBuilder uriBuilder = new URIBuilder(
          sourceConnection.getBaseUrl()
              + "/service/rest/internal/replication"
              + "/"
              + sourceConnection.getRepositoryName()
              + "/fetch");

      if (addedToRepository != null) {
        // Passed as given; when absent, the remote is asked without a date bound.
        uriBuilder.addParameter("addedToRepository", addedToRepository);
      }

      if (regexList != null) {
        for (String regex : regexList) {
          // Each regex becomes its own repeated regex query parameter, in list order; an empty
          // list adds none.
          uriBuilder.addParameter("regex", EncodingUtil.urlEncode(regex));
        }
      }

      return uriBuilder.build();
    }
    catch (URISyntaxException ex) {
      // Raised when the base URL or repository name does not form a valid URI.
      throw new SourceUnavailableException("Unable to construct proxy remote endpoint: " + ex.getMessage(), ex);
    }
  }

  /**
   * Validate that a given remote can be used in pull replication
   *
   * @param sourceConnection the source to validate against
   * @return the repository information if seems compatible, empty otherwise
   */
  public Optional<HttpPullRepositoryInfoXO> validateSuitableRemote(final SourceConnection sourceConnection) {
    // Same base path as the fetch endpoint but ending in /info.
    String url = sourceConnection.getBaseUrl()
        + "/service/rest/internal/replication"
        + "/" + sourceConnection.getRepositoryName() + "/info";
    HttpGet request = new HttpGet(url);
    try (CloseableHttpClient httpClient = createHttpClient(sourceConnection)) {
      final HttpResponse response = httpClient.execute(request);
      try {
        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode != HttpStatus.SC_OK) {
          // Any non-200 status counts as unsuitable rather than as an error, so callers see only a
          // present or an empty result.
          return Optional.empty();
        }
        return Optional.of(objectMapper.readValue(response.getEntity().getContent(), HttpPullRepositoryInfoXO.class));
      }
      finally {
        EntityUtils.consume(response.getEntity());
      }
    }
    catch (IOException e) {
      // bail if there is potential network issues
      log.warn("Unable to verify proxy remote endpoint: {}", e.getMessage());
      // The stack trace is logged only at trace level; the warning keeps just the message.
      if (log.isTraceEnabled()) {
        log.trace("Stack trace:", e);
      }
    }
    // Reached only after an IOException, including a body that does not parse as the info model.
    return Optional.empty();
  }

  @VisibleForTesting
  CloseableHttpClient createHttpClient(SourceConnection sourceConnection) {
    HttpClientConfiguration configuration = httpClientManager.newConfiguration();
    // Authentication is configured only when a username is present; without one, requests carry no
    // credentials.
    sourceConnection.getUsername().ifPresent(username -> {
      UsernameAuthenticationConfiguration authentication = new UsernameAuthenticationConfiguration();
      authentication.setUsername(username);
      // A username without a password name fails client creation with an unchecked exception,
      // which the callers' IOException handlers do not catch.
      String password = sourceConnection.getPassword()
          .orElseThrow(() -> new RuntimeException("No password specified in source connection"));
      // The stored value is a name looked up by the secrets service, not the plain password.
      authentication.setPassword(secretsService.from(password));
      configuration.setAuthentication(authentication);
    });

    ConnectionConfiguration connection = new ConnectionConfiguration();
    // A null timeout leaves the timeout unset in this configuration.
    if (sourceConnection.getTimeoutSeconds() != null) {
      connection.setTimeout(Time.seconds(sourceConnection.getTimeoutSeconds()));
    }
    connection.setUseTrustStore(sourceConnection.isUseTrustStore());
    configuration.setConnection(connection);
    return httpClientManager.create(new ConfigurationCustomizer(configuration)
      {
        @Override
        public void customize(final HttpClientPlan plan) {
          super.customize(plan);
          // Applies JVM system properties, such as proxy settings, to the client.
          plan.getClient().useSystemProperties();
          // Added first so credentials are sent on the initial request instead of after an
          // authentication challenge.
          plan.getClient().addInterceptorFirst(new PreemptiveAuthHttpRequestInterceptor());
        }
      });
  }
}
