/*
 * Base of the replication-configuration events, holding either a whole connection or only its id.
 * The connection constructor reads the id from the configuration, so its argument must not be
 * null.
 */
package com.telralix.nexus.replication.internal.audit;

import com.telralix.nexus.replication.db.model.ReplicationConnection;

public abstract class ReplicationConfigurationEvent
{
  private final ReplicationConnection configuration;

  private final String replicationId;

  public ReplicationConfigurationEvent(final ReplicationConnection configuration) {
    this.configuration = configuration;
    this.replicationId = configuration.getId();
  }

  /**
   * The id-only form leaves configuration null, and getConfiguration then returns null to callers.
   */
  public ReplicationConfigurationEvent(final String replicationId) {
    this.configuration = null;
    this.replicationId = replicationId;
  }

  public ReplicationConnection getConfiguration() {
    return configuration;
  }

  public String getReplicationId() {
    return replicationId;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{" +
        "configuration=" + configuration +
        ", configurationId = " + replicationId +
        "}";
  }
}
