// Stand-in for the host: a certificate as shown to REST clients, identified by its SHA-1 fingerprint.
package org.sonatype.nexus.ssl;

import com.google.common.io.BaseEncoding;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

import javax.naming.InvalidNameException;

public class ApiCertificate
{
  private final String id;

  private ApiCertificate(final String id) {
    this.id = id;
  }

  /**
   * The id is the certificate's SHA-1 fingerprint in upper-case hex pairs joined by colons.
   */
  public static ApiCertificate convert(final Certificate certificate)
      throws CertificateEncodingException, InvalidNameException, IOException
  {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded());
      return new ApiCertificate(BaseEncoding.base16().withSeparator(":", 2).encode(digest));
    }
    catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  public String getId() {
    return id;
  }
}
