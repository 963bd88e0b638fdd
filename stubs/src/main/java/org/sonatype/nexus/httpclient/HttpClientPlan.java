// Stand-in for the host: the builders an HTTP client is made from, open to customizers.
package org.sonatype.nexus.httpclient;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClientBuilder;

public class HttpClientPlan
{
  private final HttpClientBuilder client = HttpClientBuilder.create();

  private final RequestConfig.Builder request = RequestConfig.custom();

  private boolean useTrustStore;

  public HttpClientBuilder getClient() {
    return client;
  }

  /**
   * Default request settings (timeouts); the manager applies them when it builds the client.
   */
  public RequestConfig.Builder getRequest() {
    return request;
  }

  /**
   * Whether the manager should trust the host's trust store in addition to the JVM's.
   */
  public boolean isUseTrustStore() {
    return useTrustStore;
  }

  public void setUseTrustStore(final boolean useTrustStore) {
    this.useTrustStore = useTrustStore;
  }

  /**
   * Adjusts a plan before the client is built.
   */
  public interface Customizer
  {
    void customize(HttpClientPlan plan);
  }
}
