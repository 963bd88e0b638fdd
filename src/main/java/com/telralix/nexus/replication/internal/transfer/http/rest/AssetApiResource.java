/*
 * Exposes two GET endpoints under /internal/replication that a pulling target calls on this
 * source. The info endpoint reports the version, the format, whether replication is enabled for
 * that format, whether the repository is hosted, and whether it is the writable member of a group.
 * The fetch endpoint first runs ensureReplicationAvailable. It then parses the cursor, URL-decodes
 * the regexes and calls PullReplicationSourceService. It returns only asset paths and the next
 * cursor. The info endpoint runs none of those guards, so it answers even for repositories that
 * cannot be replicated.
 */
package com.telralix.nexus.replication.internal.transfer.http.rest;

import com.google.common.base.Preconditions;
import com.telralix.nexus.replication.internal.ReplicationChecks;
import com.telralix.nexus.replication.internal.pull.source.PullReplicationSourceService;
import com.telralix.nexus.replication.internal.pull.source.SourceAssetsResponse;
import com.telralix.nexus.replication.rest.model.HttpPullRepositoryInfoXO;
import com.telralix.nexus.replication.rest.model.HttpPullResponseXO;
import com.telralix.nexus.repository.group.deploy.GroupWriteFacet;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response.Status;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.app.ApplicationVersion;
import org.sonatype.nexus.common.encoding.EncodingUtil;
import org.sonatype.nexus.common.time.UTC;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.AssetInfo;
import org.sonatype.nexus.repository.rest.api.RepositoryManagerRESTAdapter;
import org.sonatype.nexus.rest.Resource;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Singleton
@Path(AssetApiResource.RESOURCE_URI)
@ConditionalOnProperty(name = "nexus.replication.http.enabled", havingValue = "true", matchIfMissing = true)
public class AssetApiResource extends ComponentSupport implements Resource {

  private final RepositoryManagerRESTAdapter repositoryManagerRESTAdapter;

  private final PullReplicationSourceService pullReplicationSourceService;

  private final ApplicationVersion applicationVersion;

  /**
   * Injected lazily, so the real bean is resolved on first use rather than while this resource is
   * constructed.
   */
  private final ReplicationChecks replicationChecks;

  public static final String RESOURCE_URI = "/internal/replication";

  @Inject
  public AssetApiResource(
      final RepositoryManagerRESTAdapter repositoryManagerRESTAdapter,
      final PullReplicationSourceService pullReplicationSourceService,
      final ApplicationVersion applicationVersion,
      @Lazy final ReplicationChecks replicationChecks)
  {
    this.repositoryManagerRESTAdapter = Preconditions.checkNotNull(repositoryManagerRESTAdapter);
    this.pullReplicationSourceService = Preconditions.checkNotNull(pullReplicationSourceService);
    this.applicationVersion = Preconditions.checkNotNull(applicationVersion);
    this.replicationChecks = Preconditions.checkNotNull(replicationChecks);
  }

  /**
   * Performs no availability checks. replicationEnabled is true only when the source feature is on
   * and the format is supported. The hosted flag is a literal comparison of the type value with
   * "hosted".
   */
  @GET
  @Path("/{repository}/info")
  @Produces(MediaType.APPLICATION_JSON)
  public HttpPullRepositoryInfoXO getRepositoryInfo(@PathParam("repository") final String repositoryName)
      throws WebApplicationException
  {
    HttpPullRepositoryInfoXO response = new HttpPullRepositoryInfoXO();
    response.setApplicationVersion(applicationVersion.getVersion());

    Repository repository = repositoryManagerRESTAdapter.getRepository(repositoryName);

    String formatName = repository.getFormat().getValue();
    response.setFormatName(formatName);
    response.setReplicationEnabled(replicationChecks.isSourceFeatureEnabled() &&
        replicationChecks.isFormatSupported(formatName));

    response.setGroupWriteMember(isGroupWriteRepository(repositoryName));
    response.setHostedRepository("hosted".equals(repository.getType().getValue()));

    return response;
  }

  /**
   * True when this repository is the writable member of at least one group that contains it.
   * Groups without a GroupWriteFacet, or with no writable member, are skipped. Each containing
   * group is looked up again by name.
   */
  private boolean isGroupWriteRepository(final String repositoryName) {
    return repositoryManagerRESTAdapter.findContainingGroups(repositoryName)
        .stream()
        .map(groupName -> repositoryManagerRESTAdapter.getRepository(groupName)
            .optionalFacet(GroupWriteFacet.class))
        .filter(Optional::isPresent)
        .map(Optional::get)
        .map(GroupWriteFacet::getWritableMember)
        .filter(Objects::nonNull)
        .anyMatch(repository -> repository.getName().equals(repositoryName));
  }

  /**
   * When addedToRepository is absent, the cursor defaults to the request time, the same instant
   * that is also passed as fetchDateTime.
   */
  @GET
  @Path("/{repository}/fetch")
  @Produces(MediaType.APPLICATION_JSON)
  public HttpPullResponseXO fetchAssets(
      @PathParam("repository") final String repositoryName,
      @Nullable @QueryParam("addedToRepository") final String addedToRepository,
      @QueryParam("regex") final List<String> regexList)
      throws AssetApiException
  {
    Repository repository = repositoryManagerRESTAdapter.getRepository(repositoryName);

    // Runs before the cursor is parsed, so an unsupported repository gets 404 or 409 even when the
    // cursor is malformed.
    ensureReplicationAvailable(repositoryName, repository.getFormat().getValue());

    // Captured once in UTC and used both as the default cursor and as the cursor returned when
    // nothing is found.
    OffsetDateTime fetchDateTime = UTC.now();
    OffsetDateTime addedToRepositoryDate;
    if (addedToRepository != null) {
      try {
        // Needs an ISO-8601 value that includes an offset. Any parse failure becomes a 400
        // response.
        addedToRepositoryDate = OffsetDateTime.parse(addedToRepository);
      }
      catch (DateTimeParseException e) {
        throw new AssetApiException(Status.BAD_REQUEST, "addedToRepositoryDate param is not an offset date time");
      }
    }
    else {
      addedToRepositoryDate = fetchDateTime;
    }

    // JAX-RS supplies an empty list when no regex parameter is sent, so the service's non-null
    // requirement holds. Each entry is URL-decoded before it is used.
    List<String> decodedRegexList = regexList.stream()
        .map(EncodingUtil::urlDecode)
        .collect(Collectors.toList());

    log.debug("Fetching assets from {}, addedToRepository={}, regex={}",
        repositoryName, addedToRepositoryDate, decodedRegexList);

    SourceAssetsResponse assetsResponse = pullReplicationSourceService.fetchAssets(
        repository, addedToRepositoryDate, decodedRegexList, fetchDateTime);

    HttpPullResponseXO response = new HttpPullResponseXO();
    response.setAddedToRepository(assetsResponse.getAddedToRepository());
    // Only the paths leave the server. Assets removed by the JEXL pass are absent here, yet they
    // have already advanced the cursor.
    response.setAssetPaths(assetsResponse.getAssets().stream()
        .map(AssetInfo::path)
        .collect(Collectors.toList()));

    log.debug("Number of asset paths: {}", response.getAssetPaths().size());
    return response;
  }

  private boolean isSourceHosted(final String repositoryName) {
    // Looks the repository up again and compares its type value with "hosted" literally.
    return repositoryManagerRESTAdapter.getRepository(repositoryName).getType().getValue().equals("hosted");
  }

  /**
   * The checks run in order and the first failure wins. Not hosted, feature off and unsupported
   * format each give 404, and a docker repository that is the writable member of a group gives
   * 409. For example, a proxy docker repository gets 404 for not being hosted and never reaches
   * the docker check.
   */
  private void ensureReplicationAvailable(final String repositoryName, final String formatName)
      throws AssetApiException
  {
    if (!isSourceHosted(repositoryName)) {
      throw new AssetApiException(Status.NOT_FOUND,
          "Content Replication is only supported for hosted source repositories");
    }
    if (!replicationChecks.isSourceFeatureEnabled()) {
      throw new AssetApiException(Status.NOT_FOUND, "Content Replication is not available");
    }
    if (!replicationChecks.isFormatSupported(formatName)) {
      throw new AssetApiException(Status.NOT_FOUND,
          String.format("Content Replication for %s is not supported", formatName));
    }
    if (formatName.equals("docker") && isGroupWriteRepository(repositoryName)) {
      throw new AssetApiException(Status.CONFLICT,
          "Content Replication is not supported for docker within a group");
    }
  }
}
