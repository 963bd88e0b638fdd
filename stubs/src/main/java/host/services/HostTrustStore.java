// Stand-in for the host: the host's own trust store, a PKCS12 key store in <work>/truststore.p12.
package host.services;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import host.HostConfig;
import org.sonatype.nexus.ssl.ApiCertificate;
import org.sonatype.nexus.ssl.KeystoreException;
import org.sonatype.nexus.ssl.TrustStore;

@Named
@Singleton
public class HostTrustStore
    implements TrustStore
{
  private static final char[] PASSWORD = "changeit".toCharArray();

  private final File file;

  private KeyStore keyStore;

  @Inject
  public HostTrustStore(final HostConfig config) {
    this.file = new File(config.getWorkDirectory(), "truststore.p12");
  }

  @Override
  public synchronized Collection<Certificate> getTrustedCertificates() throws KeystoreException {
    try {
      KeyStore store = keyStore();
      List<Certificate> certificates = new ArrayList<>();
      for (String alias : Collections.list(store.aliases())) {
        certificates.add(store.getCertificate(alias));
      }
      return certificates;
    }
    catch (Exception e) {
      throw new KeystoreException("Cannot read the trust store " + file, e);
    }
  }

  /**
   * Adds the certificate under its SHA-1 fingerprint (the id returned) and saves the store.
   */
  public synchronized String add(final Certificate certificate) throws KeystoreException {
    try {
      String id = ApiCertificate.convert(certificate).getId();
      KeyStore store = keyStore();
      store.setCertificateEntry(id, certificate);
      file.getParentFile().mkdirs();
      try (OutputStream out = new FileOutputStream(file)) {
        store.store(out, PASSWORD);
      }
      return id;
    }
    catch (Exception e) {
      throw new KeystoreException("Cannot add the certificate to the trust store " + file, e);
    }
  }

  /**
   * A TLS context trusting what the JVM trusts and, besides, the certificates of this trust store.
   */
  public synchronized SSLContext sslContext() throws KeystoreException {
    try {
      X509TrustManager jvm = trustManager(null);
      X509TrustManager own = keyStore().size() > 0 ? trustManager(keyStore()) : null;
      X509TrustManager both = new X509TrustManager()
      {
        @Override
        public void checkClientTrusted(final X509Certificate[] chain, final String authType)
            throws CertificateException
        {
          jvm.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(final X509Certificate[] chain, final String authType)
            throws CertificateException
        {
          try {
            jvm.checkServerTrusted(chain, authType);
          }
          catch (CertificateException e) {
            if (own == null) {
              throw e;
            }
            own.checkServerTrusted(chain, authType);
          }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
          return Stream.concat(Stream.of(jvm.getAcceptedIssuers()),
              own == null ? Stream.empty() : Stream.of(own.getAcceptedIssuers())).toArray(X509Certificate[]::new);
        }
      };
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(null, new TrustManager[]{both}, null);
      return context;
    }
    catch (Exception e) {
      throw new KeystoreException("Cannot build a TLS context from the trust store " + file, e);
    }
  }

  private KeyStore keyStore() throws Exception {
    if (keyStore == null) {
      KeyStore store = KeyStore.getInstance("PKCS12");
      if (file.isFile()) {
        try (InputStream in = new FileInputStream(file)) {
          store.load(in, PASSWORD);
        }
      }
      else {
        store.load(null, PASSWORD);
      }
      keyStore = store;
    }
    return keyStore;
  }

  private static X509TrustManager trustManager(final KeyStore store) throws GeneralSecurityException {
    TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    factory.init(store);
    return (X509TrustManager) Stream.of(factory.getTrustManagers())
        .filter(X509TrustManager.class::isInstance)
        .findFirst()
        .orElseThrow(() -> new IllegalStateException("No X509 trust manager"));
  }
}
