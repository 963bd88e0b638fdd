// Stand-in for the host: the headers stored beside a blob.
package org.sonatype.nexus.blobstore.api;

import java.io.IOException;
import java.util.Map;

/**
 * Mutable headers of one blob; {@link #store()} persists them.
 */
public interface BlobAttributes
{
  Map<String, String> getHeaders();

  void store() throws IOException;
}
