/*
 * Carries the three names that link a replication connection to its source and target
 * repositories. The object is filled either through the no-argument constructor plus setters, or
 * all at once through the three-argument constructor.
 */
package com.telralix.nexus.replication.rest.model;

import io.swagger.annotations.ApiModelProperty;

public class ReplicationEnableXO
{
  @ApiModelProperty(value = "Target Repository Name", required = true)
  private String targetRepositoryName;

  @ApiModelProperty(value = "Replication Connection Name", required = true)
  private String replicationConnectionName;

  @ApiModelProperty(value = "Source Repository Name", required = true)
  private String sourceRepositoryName;

  /**
   * Lets the object be created empty and filled through setters, as bean-style deserialization
   * does.
   */
  public ReplicationEnableXO() {
  }

  /**
   * Arguments go in the order target, connection, source. None are checked, and swapping the two
   * repository names would still compile.
   */
  public ReplicationEnableXO(final String targetRepository, final String replicationConnectionName, final String sourceRepositoryName) {
    this.targetRepositoryName = targetRepository;
    this.replicationConnectionName = replicationConnectionName;
    this.sourceRepositoryName = sourceRepositoryName;
  }

  public String getTargetRepositoryName() {
    return targetRepositoryName;
  }

  public void setTargetRepositoryName(final String targetRepositoryName) {
    this.targetRepositoryName = targetRepositoryName;
  }

  public String getReplicationConnectionName() {
    return replicationConnectionName;
  }

  public void setReplicationConnectionName(final String replicationConnectionName) {
    this.replicationConnectionName = replicationConnectionName;
  }

  public String getSourceRepositoryName() {
    return sourceRepositoryName;
  }

  public void setSourceRepositoryName(final String sourceRepository) {
    this.sourceRepositoryName = sourceRepository;
  }
}
