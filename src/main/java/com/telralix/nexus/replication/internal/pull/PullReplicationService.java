package com.telralix.nexus.replication.internal.pull;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Objects;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.common.time.UTC;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.manager.RepositoryManager;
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

  @Inject
  public PullReplicationService(final RepositoryManager repositoryManager) {
    this.repositoryManager = Objects.requireNonNull(repositoryManager);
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

  private void updateConfiguration(final Configuration configuration) {
    try {
      repositoryManager.update(configuration);
    }
    catch (Exception e) {
      log.error("Unable to update configuration for repository {}", configuration.getRepositoryName(), e);
    }
  }
}
