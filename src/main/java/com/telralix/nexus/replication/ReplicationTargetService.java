package com.telralix.nexus.replication;

import java.util.List;

import org.sonatype.nexus.repository.Repository;

public interface ReplicationTargetService
{
  /**
   * Marks the target repository as a replication target for the given connection and source repository.
   */
  void enable(String targetRepositoryName, String connectionName, String sourceRepositoryName) throws ReplicationEnableException;

  /**
   * Looked up by target repository name only.
   */
  void disable(String targetRepositoryName) throws ReplicationEnableException;

  // get the list of repositories acting as targets of a replication
  List<Repository> getEnabledTargetRepositories();
}
