package com.telralix.nexus.replication;

import org.sonatype.nexus.common.app.FeatureFlag;

/**
 * Exception thrown if a replication is created with a duplicate name
 */
@FeatureFlag(name = "nexus.replication.v1.enabled")
public class ReplicationDuplicateException
extends Exception
{
  /**
   * Wraps the underlying store error raised when a connection name already exists.
   */
  public ReplicationDuplicateException(final Exception e) {
    super(e);
  }
}
