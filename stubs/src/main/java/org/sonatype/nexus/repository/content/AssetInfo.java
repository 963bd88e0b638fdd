// Stand-in for the host: the light view of an asset returned by asset queries.
package org.sonatype.nexus.repository.content;

import java.time.OffsetDateTime;

public interface AssetInfo
{
  String path();

  OffsetDateTime addedToRepository();
}
