package com.telralix.nexus.replication;

import java.util.List;

import org.sonatype.nexus.repository.Repository;

public interface ReplicationTargetService
{
  /**
   * Marks the destination repository as a replication target for the given source and instance.
   */
  void enable(String sourceRepoName, String destRepoName, String destInstanceUrl) throws ReplicationEnableException;

  /**
   * Looked up by source repository name only.
   */
  void disable(String sourceRepoName) throws ReplicationEnableException;

  // get the list of repositories acting as targets of a replication
  List<Repository> getEnabledTargetRepositories();
}
