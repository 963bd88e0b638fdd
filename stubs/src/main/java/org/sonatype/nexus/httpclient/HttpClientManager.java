// Stand-in for the host: builds outbound HTTP clients from the host's defaults and a customizer.
package org.sonatype.nexus.httpclient;

import org.apache.http.impl.client.CloseableHttpClient;
import org.sonatype.nexus.httpclient.config.HttpClientConfiguration;

public interface HttpClientManager
{
  /**
   * A new configuration holding the host's defaults.
   */
  HttpClientConfiguration newConfiguration();

  /**
   * Builds a client from a new plan after the customizer has adjusted it.
   */
  CloseableHttpClient create(HttpClientPlan.Customizer customizer);
}
