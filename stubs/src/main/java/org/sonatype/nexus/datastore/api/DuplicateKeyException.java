// Stand-in for the host: a write was refused because the key already exists.
package org.sonatype.nexus.datastore.api;

public class DuplicateKeyException
    extends RuntimeException
{
  public DuplicateKeyException(final Throwable cause) {
    super(cause);
  }
}
