// Stand-in for the host: applies a client configuration (timeout, credentials, trust store) to a plan.
package org.sonatype.nexus.httpclient.config;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.sonatype.nexus.httpclient.HttpClientPlan;

import static com.google.common.base.Preconditions.checkNotNull;

public class ConfigurationCustomizer
    implements HttpClientPlan.Customizer
{
  private final HttpClientConfiguration configuration;

  public ConfigurationCustomizer(final HttpClientConfiguration configuration) {
    this.configuration = checkNotNull(configuration);
  }

  @Override
  public void customize(final HttpClientPlan plan) {
    ConnectionConfiguration connection = configuration.getConnection();
    if (connection != null) {
      if (connection.getTimeout() != null) {
        int millis = (int) connection.getTimeout().toMillis();
        plan.getRequest().setConnectTimeout(millis).setSocketTimeout(millis).setConnectionRequestTimeout(millis);
      }
      plan.setUseTrustStore(Boolean.TRUE.equals(connection.getUseTrustStore()));
    }
    UsernameAuthenticationConfiguration authentication = configuration.getAuthentication();
    if (authentication != null && authentication.getUsername() != null) {
      CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
      credentialsProvider.setCredentials(AuthScope.ANY,
          new UsernamePasswordCredentials(authentication.getUsername(), authentication.getPassword()));
      plan.getClient().setDefaultCredentialsProvider(credentialsProvider);
    }
  }
}
