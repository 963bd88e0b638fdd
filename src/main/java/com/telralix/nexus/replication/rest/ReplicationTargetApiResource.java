/*
 * Exposes beta REST endpoints that switch replication on or off for a target repository. Each call
 * goes straight to the replication target service. Any ReplicationEnableException the service
 * throws is turned into a validation error on the "repositoryName" field, so both endpoints report
 * failures the same way.
 */
package com.telralix.nexus.replication.rest;

import com.telralix.nexus.replication.ReplicationEnableException;
import com.telralix.nexus.replication.ReplicationTargetService;
import com.telralix.nexus.replication.rest.model.ReplicationEnableXO;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.MediaType;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.rest.Resource;
import org.sonatype.nexus.rest.ValidationErrorsException;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Single shared instance whose only state is the final service reference, so concurrent requests
 * need no coordination.
 */
@Named
@Singleton
@Path(ReplicationTargetApiResource.RESOURCE_URI)
public class ReplicationTargetApiResource
    extends ComponentSupport
    implements Resource, ReplicationTargetApiResourceDoc
{
  public static final String RESOURCE_URI = "/beta/replicationtarget";

  private final ReplicationTargetService replicationTargetService;

  @Inject
  public ReplicationTargetApiResource(final ReplicationTargetService replicationTargetService) {
    this.replicationTargetService = checkNotNull(replicationTargetService);
  }

  @Override
  @RequiresAuthentication
  @RequiresPermissions("nexus:replication:update")
  @PUT
  @Path("repository/enable")
  @Consumes(MediaType.APPLICATION_JSON)
  public void enable(final ReplicationEnableXO replicationEnableXO) {
    try {
      // The XO's names are passed in target, connection, source order.
      replicationTargetService.enable(replicationEnableXO.getTargetRepositoryName(),
          replicationEnableXO.getReplicationConnectionName(), replicationEnableXO.getSourceRepositoryName());
    }
    catch (ReplicationEnableException e) {
      // The service's message becomes a field error on "repositoryName", whichever of the three
      // names actually caused it.
      throw new ValidationErrorsException().withError("repositoryName", e.getMessage());
    }
  }

  @Override
  @RequiresAuthentication
  @RequiresPermissions("nexus:replication:update")
  @DELETE
  @Path("repository/{repositoryName}/enable")
  public void disable(@PathParam("repositoryName") final String repositoryName) {
    try {
      replicationTargetService.disable(repositoryName);
    }
    catch (ReplicationEnableException e) {
      // Same mapping as enable, so clients handle both failures with one error shape.
      throw new ValidationErrorsException().withError("repositoryName", e.getMessage());
    }
  }
}
