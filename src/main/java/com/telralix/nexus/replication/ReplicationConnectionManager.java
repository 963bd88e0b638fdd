package com.telralix.nexus.replication;

import com.telralix.nexus.replication.db.model.ReplicationConnection;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.sonatype.nexus.common.app.FeatureFlag;

/**
 * Manages replication connections
 */
@FeatureFlag(name = "nexus.replication.v1.enabled")
public interface ReplicationConnectionManager
{
  /**
   * Lists all the connections that have been created.
   */
  Collection<ReplicationConnection> list();

  /**
   * Lists connections for the given repository name.
   */
  Collection<ReplicationConnection> listBySourceRepository(String sourceRepositoryName);

  /**
   * Creates the replication connection
   *
   * @throws ReplicationDuplicateException, thrown if a replication connection already exists for the given name
   */
  void create(ReplicationConnection replicationConnection) throws ReplicationDuplicateException;

  /**
   * Updates the replication connection
   */
  void update(ReplicationConnection replicationConnection);

  /**
   * Deletes the replication connection with the given id
   *
   * @return boolean value indicating result of a deletion
   */
  boolean delete(String connectionId);

  /**
   * Creates a new replication connection
   *
   * @return the new replication connection
   */
  ReplicationConnection newReplicationConnection();

  /**
   * Get a {@link ReplicationConnection} by Id
   *
   * @return ReplicationConnection
   */
  Optional<ReplicationConnection> getById(String id);

  /**
   * Get a {@link ReplicationConnection} by Name
   *
   * @return ReplicationConnection
   */
  Optional<ReplicationConnection> getByName(String name);

  /**
   * Get a list of source repositories used by all of the replication connections
   *
   * @return list of source repository names
   */
  List<String> getSourceRepositories();
}
