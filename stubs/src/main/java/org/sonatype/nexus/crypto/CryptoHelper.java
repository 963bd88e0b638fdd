// Stand-in for the host: cryptographic primitives.
package org.sonatype.nexus.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public interface CryptoHelper
{
  MessageDigest createDigest(String algorithm) throws NoSuchAlgorithmException;
}
