/*
 * Swagger documentation for the REST API that manages replication connections, which are addressed
 * by name. The interface carries only documentation: status codes, messages and parameter
 * descriptions. An implementing resource supplies the behaviour.
 */
package com.telralix.nexus.replication.rest;

import com.telralix.nexus.replication.rest.model.ReplicationConnectionXO;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.List;

import javax.ws.rs.core.Response;

/**
 * API documentation of the replication connection endpoints.
 */
@Api(value = "Replication")
public interface ReplicationApiResourceDoc
{
  /**
   * Create returns the stored connection as its 200 body, while update and delete answer 204
   * without a body.
   */
  @ApiOperation("Create a replication connection")
  @ApiResponses(value = {
      @ApiResponse(code = 200, message = "Replication connection created"),
      @ApiResponse(code = 400, message = "Invalid replication connection")
  })
  ReplicationConnectionXO create(@ApiParam(value = "Replication connection") ReplicationConnectionXO replicationConnectionXO);

  @ApiOperation("Update a replication connection")
  @ApiResponses(value = {
      @ApiResponse(code = 204, message = "Replication connection updated"),
      @ApiResponse(code = 400, message = "Invalid replication connection"),
      @ApiResponse(code = 404, message = "Replication connection not found")
  })
  Response update(@ApiParam(value = "Name of the replication connection") String name,
                  @ApiParam(value = "Replication connection") ReplicationConnectionXO replicationConnectionXO);

  /**
   * No ApiResponses are declared here, so only the default success appears in the documentation.
   */
  @ApiOperation("List replication connections")
  List<ReplicationConnectionXO> list();

  /**
   * Only the 404 case is documented; a found connection is returned as the body.
   */
  @ApiOperation("Get a replication connection")
  @ApiResponses(value = {
      @ApiResponse(code = 404, message = "Replication connection not found")
  })
  ReplicationConnectionXO get(@ApiParam(value = "Name of the replication connection") String name);

  @ApiOperation("Delete a replication connection")
  @ApiResponses(value = {
      @ApiResponse(code = 204, message = "Replication connection deleted"),
      @ApiResponse(code = 404, message = "Replication connection not found")
  })
  void delete(@ApiParam(value = "Name of the replication connection") String name);
}
