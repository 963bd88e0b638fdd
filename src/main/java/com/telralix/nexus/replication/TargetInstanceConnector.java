package com.telralix.nexus.replication;

import com.telralix.nexus.replication.db.model.ReplicationConnection;

import javax.annotation.Nullable;

import org.apache.http.impl.client.CloseableHttpClient;
import org.sonatype.nexus.common.app.FeatureFlag;

/**
 * Connects to the target instance and sends a request to enable/disable a replication connection.
 */
@FeatureFlag(name = "nexus.replication.v1.enabled")
public interface TargetInstanceConnector
{
  /**
   * Enable replication using the provided {@link ReplicationConnection} information.
   */
  void enableReplication(ReplicationConnection replicationConnection);

  /**
   * Disable replication using the provided {@link ReplicationConnection} information.
   */
  void disableReplication(ReplicationConnection replicationConnection);

  /**
   * Builds a new http client to be used to send requests to a remote instance
   *
   * @param username the user name
   * @param password the password
   * @return the http client
   */
  CloseableHttpClient createHttpClient(@Nullable String username, @Nullable String password, boolean useTrustStore);
}
