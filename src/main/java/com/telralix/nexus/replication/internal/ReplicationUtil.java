/*
 * Reports replication as on when any registered capability has the replication capability type in
 * its context and is enabled. It scans the whole registry on every call and caches nothing.
 */
package com.telralix.nexus.replication.internal;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.capability.CapabilityRegistry;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Tells whether replication is switched on, i.e. the replication capability exists and is enabled.
 */
@Named
@Singleton
public class ReplicationUtil
{
  private final CapabilityRegistry capabilityRegistry;

  @Inject
  public ReplicationUtil(final CapabilityRegistry capabilityRegistry) {
    this.capabilityRegistry = checkNotNull(capabilityRegistry);
  }

  public boolean isReplicationEnabled() {
    // A replication capability that exists but is disabled does not count.
    return capabilityRegistry.getAll().stream()
        .map(reference -> reference.context())
        .anyMatch(context -> ReplicationCapability.TYPE.equals(context.type()) && context.isEnabled());
  }
}
