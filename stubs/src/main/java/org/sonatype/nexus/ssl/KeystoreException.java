// Stand-in for the host: failure to read or write the host's key or trust store.
package org.sonatype.nexus.ssl;

public class KeystoreException
    extends Exception
{
  public KeystoreException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
