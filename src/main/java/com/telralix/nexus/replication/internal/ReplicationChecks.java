/*
 * Answers two yes/no checks a replication source makes before serving content. The first asks
 * ReplicationUtil whether replication is switched on. The second asks whether a format has an
 * entry in the injected ingester map. Neither check keeps any state of its own.
 */
package com.telralix.nexus.replication.internal;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.repository.replication.ReplicationIngester;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Checks a replication source makes before serving a repository's content.
 */
@Named
@Singleton
public class ReplicationChecks
{
  private final ReplicationUtil replicationUtil;

  private final Map<String, ReplicationIngester> replicationIngesters;

  @Inject
  public ReplicationChecks(final ReplicationUtil replicationUtil,
                           final Map<String, ReplicationIngester> replicationIngesters)
  {
    this.replicationUtil = checkNotNull(replicationUtil);
    this.replicationIngesters = checkNotNull(replicationIngesters);
  }

  public boolean isSourceFeatureEnabled() {
    return replicationUtil.isReplicationEnabled();
  }

  public boolean isFormatSupported(final String format) {
    // Only the map's keys are consulted, so a format counts as supported whenever any ingester is
    // bound under that key.
    return replicationIngesters.containsKey(format);
  }
}
