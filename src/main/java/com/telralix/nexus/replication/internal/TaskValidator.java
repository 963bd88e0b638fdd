package com.telralix.nexus.replication.internal;

import com.telralix.nexus.replication.ReplicationEnableException;
import com.telralix.nexus.replication.db.model.ReplicationConnection;

import org.sonatype.nexus.common.app.FeatureFlag;

/**
 * This interface represents a set of operations against a Nexus/Task/Schedule instance to validate that a
 * replication connection can be made.
 */
@FeatureFlag(name = "nexus.replication.v1.enabled")
public interface TaskValidator {

  /**
   * Validates that the replication connection can be made.
   *
   * @param replicationConnection the origin connection
   * @throws ReplicationEnableException thrown if the validation fails.
   */
  void validate(final ReplicationConnection replicationConnection) throws ReplicationEnableException;
}
