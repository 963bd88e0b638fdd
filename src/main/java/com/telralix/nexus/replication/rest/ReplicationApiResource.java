/*
 * Provides REST create, read, update and delete for replication connections, converting between
 * the API model and stored connections. Create, update and delete first require replication to be
 * enabled, and reads do not. Create and update call TargetInstanceConnector to enable replication
 * on the destination before anything is saved. Update also disables the old destination when the
 * URL or destination repository changes, and that failure is returned as a warning. Passwords
 * leave the resource only as PasswordPlaceholder values, and a placeholder sent back keeps the
 * stored password.
 */
package com.telralix.nexus.replication.rest;

import com.telralix.nexus.replication.ReplicationConnectionManager;
import com.telralix.nexus.replication.ReplicationConnectionValidator;
import com.telralix.nexus.replication.ReplicationDuplicateException;
import com.telralix.nexus.replication.TargetInstanceConnector;
import com.telralix.nexus.replication.db.model.ReplicationConnection;
import com.telralix.nexus.replication.internal.ReplicationConnectionException;
import com.telralix.nexus.replication.internal.ReplicationService;
import com.telralix.nexus.replication.internal.ReplicationUtil;
import com.telralix.nexus.replication.rest.model.ReplicationConnectionXO;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.lang.StringUtils;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.rapture.PasswordPlaceholder;
import org.sonatype.nexus.rest.Resource;
import org.sonatype.nexus.rest.ValidationErrorsException;
import org.sonatype.nexus.rest.WebApplicationMessageException;
import org.sonatype.nexus.validation.Validate;
import org.sonatype.nexus.validation.group.Create;
import org.sonatype.nexus.validation.group.Update;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Replication API resource
 */
@Named
@Singleton
@Path  (ReplicationApiResource.RESOURCE_URI)
public class ReplicationApiResource
    extends ComponentSupport
    implements Resource, ReplicationApiResourceDoc
{
  public static final String RESOURCE_URI = "/beta/replication";
  // Returned as the body of an otherwise successful update when the old destination could not be
  // disabled.
  private static final String TARGET_DISABLE_WARNING = "Unable to automatically deconfigure replication on the previous target repository. You must manually change this configuration.";
  private final ReplicationConnectionManager replicationConnectionManager;
  private final TargetInstanceConnector targetInstanceConnector;
  private final ReplicationConnectionValidator replicationConnectionValidator;
  private final ReplicationService replicationService;
  private final ReplicationUtil replicationUtil;

  @Inject
  public ReplicationApiResource(final ReplicationConnectionManager replicationConnectionManager,
                                final TargetInstanceConnector targetInstanceConnector,
                                final ReplicationConnectionValidator replicationConnectionValidator,
                                final ReplicationService replicationService,
                                final ReplicationUtil replicationUtil)
  {
    this.replicationConnectionManager = checkNotNull(replicationConnectionManager);
    this.targetInstanceConnector = checkNotNull(targetInstanceConnector);
    this.replicationConnectionValidator = checkNotNull(replicationConnectionValidator);
    this.replicationService = checkNotNull(replicationService);
    this.replicationUtil = checkNotNull(replicationUtil);

  }

  // Steps run in a fixed order: enabled check, conversion, new id, validation, enabling on the
  // target, then saving. Validation failures and target errors both happen before anything is
  // stored.
  @Override
  @RequiresAuthentication
  @RequiresPermissions("nexus:replication:create")
  @POST
  @Consumes({ MediaType.APPLICATION_JSON })
  @Produces({ MediaType.APPLICATION_JSON })
  @Path("connection")
  @Validate(groups = Create.class)
  public ReplicationConnectionXO create(final ReplicationConnectionXO replicationConnectionXO)
  {
    checkReplicationEnabled();

    ReplicationConnection replicationConnection = toReplicationConnection(replicationConnectionXO);
    // Any id sent in the request is overwritten, so each created connection gets a fresh random
    // UUID.
    replicationConnection.setId(UUID.randomUUID().toString());

    replicationConnectionValidator.validate(replicationConnection);

    try {
      // Target errors become validation errors carrying the connection status and message, and the
      // connection is not saved.
      targetInstanceConnector.enableReplication(replicationConnection);
    }
    catch (ReplicationConnectionException e) {
      throw new ValidationErrorsException()
        .withError("connectionStatus", String.valueOf(e.getStatus()))
        .withError("connectionMessage", e.getMessage());
    }

    try {
      replicationConnectionManager.create(replicationConnection);
    }
    catch (ReplicationDuplicateException e) {
      // The target was already enabled for this connection, so it is disabled again before the
      // duplicate name is reported.
      targetInstanceConnector.disableReplication(replicationConnection);
      throw new ValidationErrorsException("name", "The name \"" + replicationConnection.getName() + "\" is not unique");
    }

    return toReplicationConnectionXO(replicationConnection);
  }

  // Responds 404 for an unknown name and 200 otherwise. The body holds a warning only when the old
  // destination could not be disabled.
  @Override
  @RequiresAuthentication
  @RequiresPermissions("nexus:replication:update")
  @PUT
  @Consumes({ MediaType.APPLICATION_JSON })
  @Produces({ MediaType.APPLICATION_JSON })
  @Path("connection/{name}")
  @Validate(groups = Update.class)
  public Response update(@PathParam("name") final String name, final ReplicationConnectionXO replicationConnectionXO)
  {
    checkReplicationEnabled();
    // Stays empty unless disabling the previous destination fails.
    String warningMessage = "";

    ReplicationConnection previous = getReplicationConnectionByName(name);
    // The changes go to a copy, so a rejected update leaves the stored connection as it was.
    ReplicationConnection configuration = toReplicationConnection(toReplicationConnectionXO(previous));
    // The round trip through the XO puts PasswordPlaceholder.get's value in the password field,
    // and toReplicationConnection copies the password only when it is not a placeholder, so the
    // stored password is set explicitly here.
    configuration.setDestinationInstancePassword(previous.getDestinationInstancePassword());

    // Must run before the URL and destination repository are overwritten below, while the copy
    // still holds the previous values.
    boolean destinationChanged = shouldDisablePreviousDestination(configuration, replicationConnectionXO);

    // The name and id are never taken from the request body.
    configuration.setSourceRepositoryName(replicationConnectionXO.getSourceRepositoryName());
    // Changing only the username or password does not count as a new destination.
    configuration.setDestinationInstanceUrl(replicationConnectionXO.getDestinationInstanceUrl());
    configuration.setDestinationInstanceUsername(replicationConnectionXO.getDestinationInstanceUsername());

    // A placeholder in the request means the caller did not change the password, so the stored one
    // is kept.
    if (PasswordPlaceholder.isNot(replicationConnectionXO.getDestinationInstancePassword())) {
      configuration.setDestinationInstancePassword(replicationConnectionXO.getDestinationInstancePassword());
    }

    configuration.setDestinationRepositoryName(replicationConnectionXO.getDestinationRepositoryName());
    configuration.setContentRegexes(replicationConnectionXO.getContentRegexes());
    configuration.setIncludeExistingContent(replicationConnectionXO.isIncludeExistingContent());
    configuration.setUseTrustStore(replicationConnectionXO.isUseTrustStore());

    // Validation runs before any target call, so a rejected update does not touch either
    // destination.
    replicationConnectionValidator.validate(configuration);

    // We need to disable replication on old destination if user updates connection with different destination,
    // once the new settings are valid
    if (destinationChanged) {
      try {
        // A failure here is only logged and reported as a warning, and the update continues with
        // the new destination.
        targetInstanceConnector.disableReplication(previous);
      } catch (ReplicationConnectionException e) {
        warningMessage = TARGET_DISABLE_WARNING;
        log.warn(warningMessage, e);
      }
    }

    // A new target is enabled before anything is saved (the unchanged one is enabled already); if that
    // fails, the stored connection is left unchanged, but the old target is already disabled.
    if (destinationChanged) {
      try {
        targetInstanceConnector.enableReplication(configuration);
      }
      catch (ReplicationConnectionException e) {
        log.error("We were unable to enable replication on the current destination repository.", e);
        throw new ValidationErrorsException()
            .withError("connectionStatus", String.valueOf(e.getStatus()))
            .withError("connectionMessage", e.getMessage());
      }
    }

    // Saved only after validation and, for a new destination, after enabling on it succeeded.
    replicationConnectionManager.update(configuration);

    // Success is 200 in both cases; only the body differs.
    if (StringUtils.isNotEmpty(warningMessage)) {
      return Response.status(Status.OK).entity(warningMessage).build();
    }

    return Response.status(Status.OK).build();
  }

  // True when the destination URL or destination repository name differs from the stored value.
  // For example, the same URL with the repository changed from "a" to "b" gives true, and both
  // equal gives false.
  private boolean shouldDisablePreviousDestination(
      final ReplicationConnection previousConfiguration,
      final ReplicationConnectionXO updatedConfiguration)
  {

    if (previousConfiguration.getDestinationInstanceUrl().equals(updatedConfiguration.getDestinationInstanceUrl())
        && previousConfiguration.getDestinationRepositoryName()
            .equals(updatedConfiguration.getDestinationRepositoryName())) {
      return false;
    }
    return true;
  }

  // Read-only, so it runs even when replication is disabled. Passwords come back as placeholders.
  @Override
  @RequiresAuthentication
  @RequiresPermissions("nexus:replication:read")
  @GET
  @Produces({ MediaType.APPLICATION_JSON })
  @Path("connection")
  public List<ReplicationConnectionXO> list() {
    return replicationConnectionManager
        .list()
        .stream()
        .map(this::toReplicationConnectionXO)
        .collect(Collectors.toList());
  }

  // An unknown name gives a plain NotFoundException without the message that update uses.
  @Override
  @RequiresAuthentication
  @RequiresPermissions("nexus:replication:read")
  @GET
  @Produces({ MediaType.APPLICATION_JSON })
  @Path("connection/{name}")
  public ReplicationConnectionXO get(@PathParam("name") final String name)
  {
    return toReplicationConnectionXO(replicationConnectionManager
        .getByName(name)
        .orElseThrow(NotFoundException::new));
  }

  // Responds 404 both when no connection has the name and when the replication service reports the
  // deletion did not happen.
  @Override
  @RequiresAuthentication
  @RequiresPermissions("nexus:replication:delete")
  @DELETE
  @Path("connection/{name}")
  public void delete(@PathParam("name") final String name)
  {
    checkReplicationEnabled();
    ReplicationConnection replicationConnection = replicationConnectionManager
        .getByName(name)
        .orElseThrow(NotFoundException::new);
    if (!replicationService.deleteConnection(replicationConnection))
    {
      throw new NotFoundException();
    }
  }

  // Copies every field except the password, which is replaced by PasswordPlaceholder.get's value
  // so the stored password is not sent in responses.
  private ReplicationConnectionXO toReplicationConnectionXO(
      final ReplicationConnection replicationConnection)
  {
    ReplicationConnectionXO replicationConnectionXO = new ReplicationConnectionXO();
    replicationConnectionXO.setId(replicationConnection.getId());
    replicationConnectionXO.setName(replicationConnection.getName());
    replicationConnectionXO.setSourceRepositoryName(replicationConnection.getSourceRepositoryName());
    replicationConnectionXO.setDestinationInstanceUrl(replicationConnection.getDestinationInstanceUrl());
    replicationConnectionXO.setDestinationInstanceUsername(replicationConnection.getDestinationInstanceUsername());
    replicationConnectionXO.setDestinationInstancePassword(PasswordPlaceholder.get(replicationConnection.getDestinationInstancePassword()));
    replicationConnectionXO.setDestinationRepositoryName(replicationConnection.getDestinationRepositoryName());
    replicationConnectionXO.setContentRegexes(replicationConnection.getContentRegexes());
    replicationConnectionXO.setIncludeExistingContent(replicationConnection.isIncludeExistingContent());
    replicationConnectionXO.setUseTrustStore(replicationConnection.isUseTrustStore());
    return replicationConnectionXO;
  }

  // Builds a new connection from the manager's factory. The password is left unset when the XO
  // holds a placeholder, so callers that need the stored password must set it themselves.
  private ReplicationConnection toReplicationConnection(final ReplicationConnectionXO replicationConnectionXO) {
    ReplicationConnection replicationConnection = replicationConnectionManager.newReplicationConnection();
    replicationConnection.setId(replicationConnectionXO.getId());
    replicationConnection.setName(replicationConnectionXO.getName());
    replicationConnection.setSourceRepositoryName(replicationConnectionXO.getSourceRepositoryName());
    replicationConnection.setDestinationInstanceUrl(replicationConnectionXO.getDestinationInstanceUrl());
    replicationConnection.setDestinationInstanceUsername(replicationConnectionXO.getDestinationInstanceUsername());

    if (PasswordPlaceholder.isNot(replicationConnectionXO.getDestinationInstancePassword())) {
      replicationConnection.setDestinationInstancePassword(replicationConnectionXO.getDestinationInstancePassword());
    }

    replicationConnection.setDestinationRepositoryName(replicationConnectionXO.getDestinationRepositoryName());
    replicationConnection.setContentRegexes(replicationConnectionXO.getContentRegexes());
    replicationConnection.setIncludeExistingContent(replicationConnectionXO.isIncludeExistingContent());
    replicationConnection.setUseTrustStore(replicationConnectionXO.isUseTrustStore());
    return replicationConnection;
  }

  // Used by update, so a missing name gives 404 with a message naming the connection.
  private ReplicationConnection getReplicationConnectionByName(final String name) {
    return replicationConnectionManager.getByName(name)
        .orElseThrow(() -> new WebApplicationMessageException(
            Status.NOT_FOUND,
            "Replication Connection with name=\"" + name + "\" was not found"));
  }

  // Called at the start of create, update and delete, which respond 400 when replication is
  // disabled.
  private void checkReplicationEnabled () {
    if (!replicationUtil.isReplicationEnabled()) {
      throw new WebApplicationMessageException(
          Status.BAD_REQUEST,
          "\"Replication not enabled\"",
          MediaType.APPLICATION_JSON);
    }
  }

}
