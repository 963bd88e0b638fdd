/*
 * Queries a repository's asset store for assets updated since an optional time and matching the
 * given wildcard expressions, capped at a configured batch size per call; the content facet
 * supplies both the store and the content repository id used in the query.
 */
package com.telralix.nexus.replication.internal;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.facet.ContentFacetSupport;
import org.sonatype.nexus.repository.content.store.AssetStore;

@Named
public class PullReplicationService
    extends ComponentSupport
{
  /**
   * Upper limit on how many assets a single fetchAssets call requests from the store.
   */
  private final int batchSize;

  @Inject
  public PullReplicationService(final @Named("${nexus.replication.pull.batchSize:-50}") int batchSize) {
    this.batchSize = batchSize;
  }

  public Collection<Asset> fetchAssets(final Repository repository,
                                       @Nullable final OffsetDateTime lastUpdated,
                                       final List<String> wildcardExpressions)
  {
    Objects.requireNonNull(repository);
    Objects.requireNonNull(wildcardExpressions);

    // The repository's content facet must be a ContentFacetSupport; any other implementation makes
    // this cast throw ClassCastException.
    ContentFacetSupport contentFacet = (ContentFacetSupport) repository.facet(ContentFacet.class);
    final AssetStore<?> assetStore = contentFacet.stores().assetStore;
    // lastUpdated is passed through unchanged, including when it is null.
    return  assetStore.findUpdatedAssets(
      contentFacet.contentRepositoryId(),
      lastUpdated,
      wildcardExpressions,
      batchSize);
  }
}
