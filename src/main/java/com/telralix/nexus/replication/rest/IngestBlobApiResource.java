/*
 * Exposes a POST endpoint that takes one blob event and hands it to the replication ingester
 * registered for the target repository's format. The repository is looked up by name, and its
 * format string selects the ingester from an injected map. The event type string is converted to a
 * BlobEventType before the ingester is called. A missing repository gives 404 and a format with no
 * ingester gives 400, and in both cases the body is a JSON string.
 */
package com.telralix.nexus.replication.rest;

import com.telralix.nexus.replication.rest.model.IngestBlobXO;

import io.swagger.annotations.Api;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response.Status;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.replication.BlobEventType;
import org.sonatype.nexus.repository.replication.ReplicationIngester;
import org.sonatype.nexus.rest.Resource;
import org.sonatype.nexus.rest.WebApplicationMessageException;
import org.sonatype.nexus.validation.Validate;
import org.sonatype.nexus.validation.group.Create;

import static com.google.common.base.Preconditions.checkNotNull;

@Named
@Singleton
@Path(IngestBlobApiResource.RESOURCE_URI)
@Api(value = "IngestReplication", hidden = true)
public class IngestBlobApiResource
    extends ComponentSupport
    implements Resource
{
  /**
   * With the method's "ingestblob" path, requests go to /beta/ingestresource/ingestblob.
   */
  public static final String RESOURCE_URI = "/beta/ingestresource";

  private final RepositoryManager repositoryManager;

  /**
   * Keyed by format name, matched against the repository format's toString value.
   */
  private final Map<String, ReplicationIngester> replicationIngesters;

  @Inject
  public IngestBlobApiResource(final RepositoryManager repositoryManager,
                               final Map<String, ReplicationIngester> replicationIngesters)
  {
    this.repositoryManager = checkNotNull(repositoryManager);
    this.replicationIngesters = checkNotNull(replicationIngesters);
  }

  /**
   * Needs an authenticated caller with the replication create permission, and the body is
   * validated with the Create group before the method runs.
   */
  @RequiresAuthentication
  @RequiresPermissions("nexus:replication:create")
  @POST
  @Consumes({MediaType.APPLICATION_JSON})
  @Path("ingestblob")
  @Validate(groups = Create.class)
  public void ingestBlob(final IngestBlobXO ingestBlobXO) {
    // An unknown repository name gives 404, and the message is quoted so the body is a valid JSON
    // string.
    Repository repository = repositoryManager.get(ingestBlobXO.getRepositoryName());
    if (repository == null) {
      throw new WebApplicationMessageException(
          Status.NOT_FOUND,
          "\"Unable to find repository\"",
          MediaType.APPLICATION_JSON);
    }

    // A repository whose format has no entry in the map is rejected with 400 before any ingest
    // work is done.
    ReplicationIngester ingester = replicationIngesters.get(repository.getFormat().toString());
    if (ingester == null) {
      throw new WebApplicationMessageException(
          Status.BAD_REQUEST,
          "\"Format not supported\"",
          MediaType.APPLICATION_JSON);
    }

    log.debug("Using ingester {}", ingester);
    // BlobEventType.valueOf throws IllegalArgumentException when the event type string is not
    // exactly one of the enum constant names. It runs only after the repository and ingester
    // checks have passed.
    ingester.ingestBlob(
        ingestBlobXO.getBlobIdString(),
        ingestBlobXO.getBlobStoreId(),
        ingestBlobXO.getRepositoryName(),
        BlobEventType.valueOf(ingestBlobXO.getEventType()));
  }
}
