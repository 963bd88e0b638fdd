/*
 * Event for a newly created replication connection; it carries the full configuration, so the
 * auditor records its attributes.
 */
package com.telralix.nexus.replication.internal.audit;

import com.telralix.nexus.replication.db.model.ReplicationConnection;

public class ReplicationConfigurationCreatedEvent
    extends ReplicationConfigurationEvent
{
  public ReplicationConfigurationCreatedEvent(final ReplicationConnection configuration) {
    super(configuration);
  }
}
