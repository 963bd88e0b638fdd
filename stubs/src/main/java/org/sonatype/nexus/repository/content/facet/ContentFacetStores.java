// Stand-in for the host: the content stores behind one content facet.
package org.sonatype.nexus.repository.content.facet;

import org.sonatype.nexus.repository.content.store.AssetStore;

import static com.google.common.base.Preconditions.checkNotNull;

public class ContentFacetStores
{
  public final AssetStore<?> assetStore;

  public ContentFacetStores(final AssetStore<?> assetStore) {
    this.assetStore = checkNotNull(assetStore);
  }
}
