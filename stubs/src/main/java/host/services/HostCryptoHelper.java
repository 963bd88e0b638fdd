// Stand-in for the host: cryptographic primitives, from the JDK's providers.
package host.services;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.crypto.CryptoHelper;

@Named
@Singleton
public class HostCryptoHelper
    implements CryptoHelper
{
  @Override
  public MessageDigest createDigest(final String algorithm) throws NoSuchAlgorithmException {
    return MessageDigest.getInstance(algorithm);
  }
}
