package com.telralix.nexus.replication.db.datastore;

import com.telralix.nexus.replication.db.model.ReplicationConnection;
import com.telralix.nexus.replication.db.model.ReplicationConnectionImpl;

import java.util.List;

import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.datastore.api.DataAccess;

/**
 * DAO for {@link ReplicationConnectionImpl}.
 */
@FeatureFlag(name = "nexus.replication.v1.enabled")
public interface ReplicationConnectionDAO extends DataAccess {

  /**
   * List {@link ReplicationConnectionImpl}s.
   *
   * @return a list of {@link ReplicationConnectionImpl}s.
   */
  List<ReplicationConnectionImpl> list();

  /**
   * Reads a {@link ReplicationConnectionImpl}.
   *
   * @param id The id of the {@link ReplicationConnectionImpl} to return
   * @return a {@link ReplicationConnectionImpl}.
   */
  ReplicationConnectionImpl read(String id);

  /**
   * Create a {@link ReplicationConnectionImpl}.
   *
   * @param replicationConnectionImpl The {@link ReplicationConnectionImpl} to create
   */
  void create(ReplicationConnection replicationConnectionImpl);

  /**
   * Update a {@link ReplicationConnectionImpl}.
   *
   * @param replicationConnectionImpl The {@link ReplicationConnectionImpl} to update
   */
  void update(ReplicationConnection replicationConnectionImpl);

  /**
   * Delete a {@link ReplicationConnectionImpl}.
   * @param id The id of the {@link ReplicationConnectionImpl} to delete
   * @return {@code true} if the {@link ReplicationConnectionImpl} is deleted
   */
  boolean delete(String id);
}
