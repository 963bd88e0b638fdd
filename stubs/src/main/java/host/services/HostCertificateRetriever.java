// Stand-in for the host: fetches the certificate chain a server presents, by a real TLS handshake.
package host.services;

import java.net.InetSocketAddress;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.annotation.Nullable;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.sonatype.nexus.ssl.CertificateRetriever;

/**
 * Every presented chain is accepted for the handshake: the chain is what is asked for, not whether it is trusted.
 */
@Named
@Singleton
public class HostCertificateRetriever
    implements CertificateRetriever
{
  private static final int TIMEOUT_MILLIS = 10_000;

  private static final X509TrustManager ACCEPT_ALL = new X509TrustManager()
  {
    @Override
    public void checkClientTrusted(final X509Certificate[] chain, final String authType) {
      // the chain is only read
    }

    @Override
    public void checkServerTrusted(final X509Certificate[] chain, final String authType) {
      // the chain is only read
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
      return new X509Certificate[0];
    }
  };

  @Override
  public Certificate[] retrieveCertificates(final String host, final int port, @Nullable final String protocolHint)
      throws Exception
  {
    SSLContext context = SSLContext.getInstance(protocolHint == null ? "TLS" : protocolHint);
    context.init(null, new TrustManager[]{ACCEPT_ALL}, null);
    try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket()) {
      socket.connect(new InetSocketAddress(host, port), TIMEOUT_MILLIS);
      socket.setSoTimeout(TIMEOUT_MILLIS);
      socket.startHandshake();
      return socket.getSession().getPeerCertificates();
    }
  }
}
