package com.telralix.nexus.replication;

import com.telralix.nexus.replication.db.model.ReplicationConnection;

import java.util.List;

import org.sonatype.nexus.common.app.FeatureFlag;

/**
 * Replication connection storage
 */
@FeatureFlag(name = "nexus.replication.v1.enabled")
public interface ReplicationConnectionStore
{
  /**
   * List all replication connections
   */
  List<ReplicationConnection> list();

  /**
   * Create new replication connection
   *
   * @throws ReplicationDuplicateException if a replication connection with this name already exists
   */
  void create(ReplicationConnection replicationConnection) throws ReplicationDuplicateException;

  /**
   * Updates given replication connection's information
   */
  void update(ReplicationConnection replicationConnection);

  /**
   * Delete the replication connection with the given id
   *
   * @return boolean value showing results of deletion
   */
  boolean delete(String id);

  /**
   * Create a new replication connection setup
   *
   * @return ReplicationConnection
   */
  ReplicationConnection newReplicationConnection();

  /**
   * Detach a replication connection
   */
  void detach(ReplicationConnection replicationConnection);
}
