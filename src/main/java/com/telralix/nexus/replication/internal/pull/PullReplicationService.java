/*
 * Brings a proxy repository up to date with its replication source. pull reads the stored
 * continuation token, asks the connector for asset paths added after it, and fetches each path
 * through the repository's own view. It then stores the source's cursor as the new token.
 * setContinuationTokenIfAbsent seeds the token with the current time, so later pulls start from
 * that moment. Both save by updating a configuration copy through the repository manager.
 */
package com.telralix.nexus.replication.internal.pull;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import com.telralix.nexus.replication.rest.model.HttpPullResponseXO;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.common.time.UTC;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.repository.view.ViewFacet;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Pulls a proxy repository's new content from its source; the position reached is kept as the repository's
 * continuation token.
 */
@Component
@Singleton
@ConditionalOnProperty(name = "nexus.replication.http.enabled", havingValue = "true", matchIfMissing = true)
public class PullReplicationService
    extends ComponentSupport
{
  static final String REPLICATION_KEY = "replication";

  static final String CONTINUATION_TOKEN_KEY = "continuationToken";

  private final RepositoryManager repositoryManager;

  private final SourceInstanceConnector sourceInstanceConnector;

  @Inject
  public PullReplicationService(
      final RepositoryManager repositoryManager,
      final SourceInstanceConnector sourceInstanceConnector)
  {
    this.repositoryManager = Objects.requireNonNull(repositoryManager);
    this.sourceInstanceConnector = Objects.requireNonNull(sourceInstanceConnector);
  }

  /**
   * Gets the assets added to the source since the continuation token through the proxy repository, so that it stores
   * them, and keeps the source's cursor as the new token.
   */
  public List<PullResponse> pull(final Repository repository) {
    // Both early exits, no source and an unreachable source, return this empty list, the same
    // result as a run that found nothing new.
    List<PullResponse> responses = new ArrayList<>();
    Optional<SourceConnection> sourceConnection = SourceConnection.from(repository);
    if (!sourceConnection.isPresent()) {
      log.warn("Repository {} has no source to pull from", repository.getName());
      return responses;
    }
    // The token is read from a copy. A missing token is passed to the connector as null. A present
    // token must be an offset date-time string, or OffsetDateTime.parse throws.
    String token = repository.getConfiguration().copy().attributes(REPLICATION_KEY)
        .get(CONTINUATION_TOKEN_KEY, String.class);
    HttpPullResponseXO assets;
    try {
      assets = sourceInstanceConnector.fetchAssets(sourceConnection.get(),
          token == null ? null : OffsetDateTime.parse(token), null);
    }
    catch (SourceUnavailableException e) {
      log.warn("Unable to fetch new assets for repository {}", repository.getName(), e);
      return responses;
    }
    for (String path : assets.getAssetPaths()) {
      PullResponse response = get(repository, path);
      responses.add(response);
      // A dispatch that threw carries no response, so the exception test comes first and
      // short-circuits the status read. Failed paths are logged but the loop continues, and the
      // token below still advances.
      if (response.getException().isPresent() || response.getResponse().get().getStatus() >= 300) {
        log.warn("Failed to pull {}", response, response.getException().orElse(null));
      }
    }
    if (assets.getAddedToRepository() != null) {
      Configuration configuration = repository.getConfiguration().copy();
      // Normalised to the UTC offset, so the stored text parses back as an OffsetDateTime on the
      // next pull.
      configuration.attributes(REPLICATION_KEY).set(CONTINUATION_TOKEN_KEY,
          assets.getAddedToRepository().toInstant().atOffset(ZoneOffset.UTC).toString());
      updateConfiguration(configuration);
    }
    return responses;
  }

  private PullResponse get(final Repository repository, final String path) {
    try {
      return new PullResponse(repository.facet(ViewFacet.class).dispatch(new Request("GET", path)), repository, path);
    }
    catch (Exception e) {
      return new PullResponse(e, repository, path);
    }
  }

  /**
   * Starts pulling from now on: a repository without a token gets the current time as its token.
   */
  public void setContinuationTokenIfAbsent(final Repository repository) {
    Configuration configuration = repository.getConfiguration().copy();
    NestedAttributesMap replication = configuration.attributes(REPLICATION_KEY);
    if (replication.get(CONTINUATION_TOKEN_KEY) == null) {
      replication.set(CONTINUATION_TOKEN_KEY, UTC.now().toString());
      updateConfiguration(configuration);
    }
  }

  /**
   * Failures are logged, not thrown, so a failed save keeps the old token and the next pull asks
   * for the same batch again.
   */
  private void updateConfiguration(final Configuration configuration) {
    try {
      repositoryManager.update(configuration);
    }
    catch (Exception e) {
      log.error("Unable to update configuration for repository {}", configuration.getRepositoryName(), e);
    }
  }
}
