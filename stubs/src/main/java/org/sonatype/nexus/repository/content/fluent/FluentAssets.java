// Stand-in for the host: the assets of one repository, through the fluent content API.
package org.sonatype.nexus.repository.content.fluent;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.entity.Continuation;

public interface FluentAssets
{
  /**
   * Up to limit assets after the token; a null token starts at the beginning, an empty page means the end.
   */
  Continuation<FluentAsset> browse(int limit, @Nullable String continuationToken);
}
