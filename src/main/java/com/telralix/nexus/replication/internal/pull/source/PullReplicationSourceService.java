/*
 * Serves one batch of a pull-replication fetch. It finds assets in a repository that were added
 * since a given time, narrows them by regexes and by the caller's content selectors, and reports
 * the cursor the next batch should start from. fetchAssets checks the repository-wide read
 * permission first. Without it, the active selectors for this repository and format decide access,
 * and an empty selector list means an empty result. The selectors become a database filter that
 * findUpdatedAssets sends to the asset store along with batchSize. JEXL selectors are then checked
 * again per asset in memory.
 */
package com.telralix.nexus.replication.internal.pull.source;

import com.google.common.annotations.VisibleForTesting;

import jakarta.inject.Inject;

import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.AssetInfo;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.facet.ContentFacetSupport;
import org.sonatype.nexus.repository.content.store.AssetStore;
import org.sonatype.nexus.repository.security.RepositoryViewPermission;
import org.sonatype.nexus.repository.selector.ContentAuthHelper;
import org.sonatype.nexus.security.SecurityHelper;
import org.sonatype.nexus.selector.SelectorConfiguration;
import org.sonatype.nexus.selector.SelectorFilterBuilder;
import org.sonatype.nexus.selector.SelectorManager;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each injection point its own instance. The bean exists only when
 * nexus.replication.http.enabled is true or unset.
 */
@Component
@Scope("prototype")
@ConditionalOnProperty(name = "nexus.replication.http.enabled", havingValue = "true", matchIfMissing = true)
public class PullReplicationSourceService
    extends ComponentSupport
{
  private final SecurityHelper securityHelper;

  private final SelectorManager selectorManager;

  private final SelectorFilterBuilder selectorFilterBuilder;

  private final ContentAuthHelper contentAuthHelper;

  /**
   * Sent to the asset store on every query. It comes from nexus.replication.pull.batchSize and is
   * 512 when that property is unset.
   */
  private final int batchSize;

  @Inject
  public PullReplicationSourceService(
      final SecurityHelper securityHelper,
      final SelectorManager selectorManager,
      final SelectorFilterBuilder selectorFilterBuilder,
      final ContentAuthHelper contentAuthHelper,
      @Value("${nexus.replication.pull.batchSize:512}") final int batchSize)
  {
    this.securityHelper = securityHelper;
    this.selectorManager = selectorManager;
    this.selectorFilterBuilder = selectorFilterBuilder;
    this.contentAuthHelper = contentAuthHelper;
    this.batchSize = batchSize;
  }

  /**
   * Requires non-null repository and regexList. addedToRepository may be null and is passed to the
   * store unchanged. fetchDateTime becomes the returned cursor when access is denied or nothing
   * matches, so on those paths it must be non-null or toDate throws.
   */
  public SourceAssetsResponse fetchAssets(
      final Repository repository,
      @Nullable final OffsetDateTime addedToRepository,
      final List<String> regexList,
      final OffsetDateTime fetchDateTime)
  {
    Objects.requireNonNull(repository);
    Objects.requireNonNull(regexList);

    String repositoryName = repository.getName();
    String format = repository.getFormat().getValue();

    log.debug("Fetching assets from {}", repositoryName);

    SourceAssetsResponse response = new SourceAssetsResponse();
    // An empty list means no restriction: a user with full read permission gets a filter built
    // from no selectors.
    List<SelectorConfiguration> selectors = Collections.emptyList();

    // Only users without the repository-wide read permission fall back to content selectors.
    if (!hasReadPermission(repositoryName, format)) {
      // fetch appropriate selectors for authenticated user
      selectors =
          selectorManager.browseActive(Collections.singletonList(repositoryName), Collections.singletonList(format));
      if (selectors.isEmpty()) {
        log.debug("No access to fetch assets from {}", repositoryName);
        // The cursor still moves to the fetch time, so a caller resuming from it skips this whole
        // window even though nothing was read.
        response.setAddedToRepository(toDate(fetchDateTime));
        return response;
      }
      else {
        log.debug("Applying content selectors to fetched assets from {}", repositoryName);
      }
    }

    Map<String, Object> filterParameters = new HashMap<>();
    // The map starts empty and is passed together with the filter to the store, so the two must
    // stay paired.
    String filter = selectorFilterBuilder.buildFilter(format, "path", selectors, filterParameters);
    // Recorded before the query so that the in-memory pass below runs only when a JEXL selector is
    // active.
    boolean hasJexl = selectors.stream().anyMatch(this::isJexl);

    List<AssetInfo> assets = findUpdatedAssets(repository, addedToRepository, regexList, filter, filterParameters);

    // set the latest `addedToRepository` date in the response
    if (assets.isEmpty()) {
      response.setAddedToRepository(toDate(fetchDateTime));
    }
    else {
      // The cursor is taken before JEXL filtering. Assets the caller is not allowed to see
      // therefore still move it past them.
      AssetInfo lastAsset = assets.get(assets.size() - 1);
      response.setAddedToRepository(toDate(lastAsset.addedToRepository()));
    }

    // Kept so the debug messages can compare the size before and after JEXL filtering.
    int originalSize = assets.size();

    // apply permission checks for JEXL selectors, which are not applied as a database filter
    if (hasJexl) {
      // Each asset's path is checked against the JEXL selectors alone. For example, 10 fetched
      // with 3 denied leaves 7 and logs "10 -> 7".
      assets = assets.stream()
          .filter(asset -> contentAuthHelper.checkPathPermissionsJexlOnly(
              asset.path(), format, repositoryName))
          .collect(Collectors.toList());

      if (assets.size() != originalSize) {
        log.debug("Applying JEXL content selectors for {} ({} -> {} results)",
            repositoryName, originalSize, assets.size());
      }
    }

    if (log.isDebugEnabled()) {
      if (assets.size() == originalSize) {
        log.debug("{} assets fetched", assets.size());
      }
      else {
        log.debug("{} assets fetched (filtered from {})", assets.size(), originalSize);
      }
    }

    response.setAssets(assets);

    return response;
  }

  /**
   * Find updated assets using the `addedToRepository` and `regex` parameters, applying the filter expression.
   */
  @VisibleForTesting
  protected List<AssetInfo> findUpdatedAssets(
      final Repository repository,
      final OffsetDateTime addedToRepository,
      final List<String> regexList,
      final String filter,
      final Map<String, Object> filterParameters)
  {
    // The cast assumes the content facet is a ContentFacetSupport; any other implementation throws
    // ClassCastException here.
    ContentFacetSupport contentFacet = (ContentFacetSupport) repository.facet(ContentFacet.class);

    AssetStore<?> assetStore = contentFacet.stores().assetStore;

    log.debug("Fetching assets from repository {} with addedToRepository {} and regex {}",
        repository.getName(), addedToRepository, regexList);

    // The query uses the content repository id rather than the repository name, and batchSize is
    // passed as the final argument.
    return assetStore.findUpdatedAssets(contentFacet.contentRepositoryId(),
        addedToRepository, regexList, filter, filterParameters, batchSize);
  }

  private boolean hasReadPermission(final String repositoryName, final String format) {
    // True when the current subject holds read permission for this format and repository.
    return securityHelper.anyPermitted(
        new RepositoryViewPermission(format, repositoryName, "read"));
  }

  private boolean isJexl(final SelectorConfiguration selectorConfiguration) {
    // Only an exact lower-case "jexl" type counts; every other selector type is left to the
    // database filter.
    return "jexl".equals(selectorConfiguration.getType());
  }

  private Date toDate(final OffsetDateTime dateTime) {
    // Keeps the instant but drops the offset. A null argument throws NullPointerException.
    return Date.from(dateTime.toInstant());
  }
}
