/*
 * Checked exception holding only a message, which the connection validator turns into a
 * sourceRepositoryName field error.
 */
package com.telralix.nexus.replication;

import org.sonatype.nexus.common.app.FeatureFlag;

/**
 * Error enabling or disabling replication
 */
@FeatureFlag(name = "nexus.replication.v1.enabled")
public class ReplicationEnableException
  extends Exception
{
  public ReplicationEnableException(final String message) {
    super(message);
  }
}
