// Stand-in for the host: builds Apache HttpClient 4.5 clients from the host's defaults and a customizer.
package host.services;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.http.impl.client.CloseableHttpClient;
import org.sonatype.goodies.common.Time;
import org.sonatype.nexus.httpclient.HttpClientManager;
import org.sonatype.nexus.httpclient.HttpClientPlan;
import org.sonatype.nexus.httpclient.config.ConfigurationCustomizer;
import org.sonatype.nexus.httpclient.config.ConnectionConfiguration;
import org.sonatype.nexus.httpclient.config.HttpClientConfiguration;
import org.sonatype.nexus.ssl.KeystoreException;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * The host's default is a timeout of 20 seconds. A plan that asks for the trust store
 * gets a TLS context trusting the host's trust store besides the JVM's.
 */
@Named
@Singleton
public class HostHttpClientManager
    implements HttpClientManager
{
  private static final long TIMEOUT_SECONDS = 20;

  private final HostTrustStore trustStore;

  @Inject
  public HostHttpClientManager(final HostTrustStore trustStore) {
    this.trustStore = checkNotNull(trustStore);
  }

  @Override
  public HttpClientConfiguration newConfiguration() {
    ConnectionConfiguration connection = new ConnectionConfiguration();
    connection.setTimeout(Time.seconds(TIMEOUT_SECONDS));
    HttpClientConfiguration configuration = new HttpClientConfiguration();
    configuration.setConnection(connection);
    return configuration;
  }

  @Override
  public CloseableHttpClient create(final HttpClientPlan.Customizer customizer) {
    HttpClientPlan plan = new HttpClientPlan();
    // Only the timeout default goes into the plan here; the Nexus client manager also applies its
    // stored proxy and authentication settings.
    new ConfigurationCustomizer(newConfiguration()).customize(plan);
    customizer.customize(plan);
    plan.getClient().setDefaultRequestConfig(plan.getRequest().build());
    if (plan.isUseTrustStore()) {
      try {
        plan.getClient().setSSLContext(trustStore.sslContext());
      }
      catch (KeystoreException e) {
        throw new IllegalStateException(e.getMessage(), e);
      }
    }
    return plan.getClient().build();
  }
}
