/*
 * Asks a destination instance, over its REST API, to enable or disable replication for a
 * connection. enableReplication sends a PUT whose JSON body names the destination repository, the
 * connection and the source repository. disableReplication sends a DELETE to a path that carries
 * the destination repository name. Both go through doRequest, which does nothing when
 * replicationUtil reports that replication is off. Otherwise it opens a new client for each
 * request with the connection's credentials, the configured timeout and its trust-store setting,
 * and treats any status other than 204 as failure. Every failure surfaces as
 * ReplicationConnectionException, which carries an HTTP status and a message telling the user to
 * apply the configuration manually.
 */
package com.telralix.nexus.replication.internal;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.replication.TargetInstanceConnector;
import com.telralix.nexus.replication.db.model.ReplicationConnection;
import com.telralix.nexus.replication.rest.model.ReplicationEnableXO;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.goodies.common.Time;
import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.httpclient.HttpClientManager;
import org.sonatype.nexus.httpclient.HttpClientPlan;
import org.sonatype.nexus.httpclient.PreemptiveAuthHttpRequestInterceptor;
import org.sonatype.nexus.httpclient.config.ConfigurationCustomizer;
import org.sonatype.nexus.httpclient.config.ConnectionConfiguration;
import org.sonatype.nexus.httpclient.config.HttpClientConfiguration;
import org.sonatype.nexus.httpclient.config.UsernameAuthenticationConfiguration;

import static com.google.common.base.Preconditions.checkNotNull;

@Named
@Singleton
@FeatureFlag(name = "nexus.replication.v1.enabled")
public class TargetInstanceConnectorImpl extends ComponentSupport implements TargetInstanceConnector {

  private static final String ENABLE_PATH = "service/rest/beta/replicationtarget/repository/enable";
  /**
   * The %s takes the destination repository name; disable reuses the "/enable" suffix and differs
   * from enable by using DELETE instead of PUT.
   */
  private static final String DISABLE_PATH = "service/rest/beta/replicationtarget/repository/%s/enable";
  private static final String ENABLE_ACTION = "enable";
  private static final String DISABLE_ACTION = "disable";

  private final ReplicationUtil replicationUtil;

  private final HttpClientManager httpClientManager;

  /**
   * In seconds; injected from the nexus.replication.target.http.timeout property, which falls back
   * to 10 when it is unset.
   */
  private final int httpTimeout;

  private final ObjectMapper objectMapper;

  @Inject
  public TargetInstanceConnectorImpl(final ReplicationUtil replicationUtil,
                                     final HttpClientManager httpClientManager,
                                     @Named("${nexus.replication.target.http.timeout:-10}") final int httpTimeout,
                                     final ObjectMapper objectMapper
  )
  {
    this.replicationUtil = checkNotNull(replicationUtil);
    this.httpClientManager = checkNotNull(httpClientManager);
    this.httpTimeout = httpTimeout;
    this.objectMapper = checkNotNull(objectMapper);
  }

  @Override
  public void enableReplication(final ReplicationConnection replicationConnection) {
    // The URI is built outside the try, so a malformed destination URL escapes without being
    // mapped to ReplicationConnectionException.
    HttpPut enableCall = new HttpPut(buildUri(replicationConnection, ENABLE_PATH));

    try {
      // Fields are passed as destination repository, connection name, source repository, matching
      // the order enable on the target expects.
      String json = objectMapper.writeValueAsString(
          new ReplicationEnableXO(replicationConnection.getDestinationRepositoryName(),
              replicationConnection.getName(), replicationConnection.getSourceRepositoryName()));
      log.debug("Uploading analytics json {}", json);

      enableCall.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
      doRequest(replicationConnection, enableCall, ENABLE_ACTION);
    }
    catch (JsonProcessingException e) {
      log.error("Error creating json for enable call", e);
      // A local serialization failure is reported as 400 even though no request was sent.
      throw new ReplicationConnectionException(HttpStatus.SC_BAD_REQUEST, buildErrorMessage(replicationConnection,
          Integer.toString(HttpStatus.SC_BAD_REQUEST), ENABLE_ACTION));
    }
  }

  @Override
  public void disableReplication(final ReplicationConnection replicationConnection) {
    doRequest(replicationConnection, new HttpDelete(buildUri(replicationConnection,
        String.format(DISABLE_PATH, replicationConnection.getDestinationRepositoryName()))), DISABLE_ACTION);
  }

  private URI buildUri(final ReplicationConnection replicationConnection, final String path) {
    // UriBuilder.path appends the relative path to any path already present in the destination
    // URL, adding the separator if needed.
    return UriBuilder.fromUri(replicationConnection.getDestinationInstanceUrl())
        .path(path)
        .build();
  }

  private void doRequest(final ReplicationConnection replicationConnection,
                         final HttpUriRequest httpUriRequest,
                         final String action)
  {
    // Returning early means enable and disable complete silently without contacting the target
    // when replication is switched off.
    if (!replicationUtil.isReplicationEnabled()) {
      log.debug("Replication is not enabled, not sending request to target instance.");
      return;
    }

    // Both the client and the response are closed by try-with-resources, so no connection is kept
    // between calls.
    try (CloseableHttpClient httpClient = createHttpClient(replicationConnection)) {
      log.debug("Sending {} replication request to {}", action, httpUriRequest.getURI());
      try (CloseableHttpResponse response = httpClient.execute(httpUriRequest)) {
        int status = response.getStatusLine().getStatusCode();
        log.debug("Replication {} request returned with status {}", action, status);
        // Only 204 counts as success; a 200 with a body is still raised as a failure with status
        // 200.
        if (status != HttpStatus.SC_NO_CONTENT) {
          String errorMessage = getErrorMessage(response);
          // Falls back to a generic text when the body gives nothing, e.g. an empty 403 yields
          // "403 - Server responded with status code 403".
          errorMessage = StringUtils.isEmpty(errorMessage) ?
              "Server responded with status code " + status : errorMessage;
          throw new ReplicationConnectionException(status, buildErrorMessage(replicationConnection,
              status + " - " + errorMessage, action));
        }
        else {
          log.debug("Replication {} completed successfully on {}", action, httpUriRequest.getURI());
        }
      }
    }
    catch (HttpHostConnectException e) {
      log.warn("Replication {} request to {} failed to connect", action,
          replicationConnection.getDestinationInstanceUrl(), e);
      throw new ReplicationConnectionException(HttpStatus.SC_BAD_GATEWAY, buildErrorMessage(replicationConnection,
          Integer.toString(HttpStatus.SC_BAD_GATEWAY), action));
    }
    catch (IOException e) {
      log.warn("Replication {} request to {} failed with {}", action,
          replicationConnection.getDestinationInstanceUrl(),
          e.getMessage(), e);
      // Any other I/O failure, including a timeout or an unreadable error body, maps to 500.
      throw new ReplicationConnectionException(HttpStatus.SC_INTERNAL_SERVER_ERROR,
          buildErrorMessage(replicationConnection, Integer.toString(HttpStatus.SC_INTERNAL_SERVER_ERROR), action));
    }
  }

  private String buildErrorMessage(final ReplicationConnection replicationConnection, final String msg,
                                   final String action)
  {
    return String.format(
        "Failed to %s replication on target instance %s with user %s - %s.  The configuration will have to be manually applied to the target instance (see replication documentation).",
        action, replicationConnection.getDestinationInstanceUrl(),
        replicationConnection.getDestinationInstanceUsername(), msg
    );
  }

  private CloseableHttpClient createHttpClient(final ReplicationConnection replicationConnection) {
    return createHttpClient(replicationConnection.getDestinationInstanceUsername(),
        replicationConnection.getDestinationInstancePassword(),
        replicationConnection.isUseTrustStore());
  }

  @Override
  public CloseableHttpClient createHttpClient(@Nullable final String username,
                                              @Nullable final String password,
                                              final boolean useTrustStore)
  {
    // A fresh configuration per call, so the settings of one connection never carry over to
    // another.
    HttpClientConfiguration configuration = httpClientManager.newConfiguration();
    // With a null username no authentication is configured at all; a null password is passed
    // through as is.
    if (username != null) {
      UsernameAuthenticationConfiguration authentication = new UsernameAuthenticationConfiguration();
      authentication.setUsername(username);
      authentication.setPassword(password);
      configuration.setAuthentication(authentication);
    }

    ConnectionConfiguration connection = new ConnectionConfiguration();
    connection.setTimeout(Time.seconds(httpTimeout));
    connection.setUseTrustStore(useTrustStore);
    configuration.setConnection(connection);

    return httpClientManager.create(new ConfigurationCustomizer(configuration)
    {
      @Override
      public void customize(final HttpClientPlan plan) {
        super.customize(plan);

        // The client also reads JVM system properties for its settings, and the preemptive-auth
        // interceptor is placed ahead of the other request interceptors.
        plan.getClient().useSystemProperties();
        plan.getClient().addInterceptorFirst(new PreemptiveAuthHttpRequestInterceptor());
      }
    });
  }

  private String getErrorMessage(final CloseableHttpResponse response) throws IOException {
    String content = EntityUtils.toString(response.getEntity(), "UTF-8");
    try {
      // Expects a JSON array of objects and takes the first object's "message"; if that key is
      // absent, null is returned and doRequest uses its status-code fallback.
      List<Map<String, String>> body = objectMapper.readValue(content,
          new TypeReference<List<Map<String, String>>>()
          {
          }
      );
      return body.get(0).get("message");
    }
    catch (Exception e) {
      log.error("Error extracting error message from response", e);
      return content;
    }
  }
}
