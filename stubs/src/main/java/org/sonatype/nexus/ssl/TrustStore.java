// Stand-in for the host: the host's own trust store of certificates.
package org.sonatype.nexus.ssl;

import java.security.cert.Certificate;
import java.util.Collection;

public interface TrustStore
{
  Collection<Certificate> getTrustedCertificates() throws KeystoreException;
}
