// Stand-in for the host: fetches the certificate chain a server presents in a TLS handshake.
package org.sonatype.nexus.ssl;

import java.security.cert.Certificate;

import javax.annotation.Nullable;

public interface CertificateRetriever
{
  /**
   * @param protocolHint TLS protocol to use, or null for the default
   */
  Certificate[] retrieveCertificates(String host, int port, @Nullable String protocolHint) throws Exception;
}
