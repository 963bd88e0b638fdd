/*
 * Swagger documentation for marking a repository as a replication target and for removing that
 * mark. Enabling takes one body naming the target repository, the connection and the source
 * repository. Disabling takes only the target repository's name.
 */
package com.telralix.nexus.replication.rest;

import com.telralix.nexus.replication.rest.model.ReplicationEnableXO;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

/**
 * API documentation of the replication target endpoints.
 */
@Api(value = "Replication target")
public interface ReplicationTargetApiResourceDoc
{
  @ApiOperation("Enable a repository as a replication target")
  @ApiResponses(value = {
      @ApiResponse(code = 204, message = "Repository enabled as a replication target"),
      @ApiResponse(code = 400, message = "Repository cannot be enabled")
  })
  void enable(@ApiParam(value = "Target repository, connection and source repository") ReplicationEnableXO replicationEnableXO);

  /**
   * Both operations document 204 on success and 400 when refused; neither documents a 404.
   */
  @ApiOperation("Disable a repository as a replication target")
  @ApiResponses(value = {
      @ApiResponse(code = 204, message = "Repository disabled as a replication target"),
      @ApiResponse(code = 400, message = "Repository cannot be disabled")
  })
  void disable(@ApiParam(value = "Name of the target repository") String repositoryName);
}
