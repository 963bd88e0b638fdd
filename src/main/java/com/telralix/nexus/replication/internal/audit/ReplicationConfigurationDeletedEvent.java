/*
 * Event for a removed replication connection; it carries only the id, without any configuration.
 */
package com.telralix.nexus.replication.internal.audit;

public class ReplicationConfigurationDeletedEvent
    extends ReplicationConfigurationEvent
{
  public ReplicationConfigurationDeletedEvent(final String configurationId) {
    super(configurationId);
  }
}
