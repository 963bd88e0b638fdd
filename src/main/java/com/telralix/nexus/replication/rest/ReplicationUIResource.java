/*
 * Backs the replication UI, both by testing a connection to a remote instance and by serving the
 * endpoints such a test calls. A test first swaps a password placeholder for the stored connection
 * password. It then gives the remote URL a trailing slash and, when the trust store is in use,
 * checks that the remote host's first certificate is in the local trust store. Next it asks the
 * remote's validate-compatibility endpoint whether its version equals this one, and finally
 * fetches the remote's hosted repository list. Both remote paths are built from this class's own
 * resource URI and match its validateCompatibility and getHostedRepositories endpoints. Failures
 * become WebApplicationMessageException with an HTTP status.
 */
package com.telralix.nexus.replication.rest;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.replication.ReplicationConnectionManager;
import com.telralix.nexus.replication.TargetInstanceConnector;
import com.telralix.nexus.replication.db.model.ReplicationConnection;
import com.telralix.nexus.replication.rest.model.ReplicationRepositoryXO;
import com.telralix.nexus.replication.rest.model.ReplicationTestRequest;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.naming.InvalidNameException;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response.Status;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.app.ApplicationVersion;
import org.sonatype.nexus.rapture.PasswordPlaceholder;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.replication.ReplicationIngester;
import org.sonatype.nexus.repository.security.RepositoryPermissionChecker;
import org.sonatype.nexus.repository.types.HostedType;
import org.sonatype.nexus.rest.Resource;
import org.sonatype.nexus.rest.WebApplicationMessageException;
import org.sonatype.nexus.ssl.ApiCertificate;
import org.sonatype.nexus.ssl.CertificateRetriever;
import org.sonatype.nexus.ssl.KeystoreException;
import org.sonatype.nexus.ssl.TrustStore;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.collect.Streams.stream;
import static java.util.Comparator.comparing;
import static java.util.stream.Collectors.toList;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON;
import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static javax.ws.rs.core.Response.Status.FORBIDDEN;
import static javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR;
import static org.apache.commons.lang3.StringUtils.isNotEmpty;

/**
 * Resource for replication ui.
 */
@Named
@Singleton
@Path(ReplicationUIResource.RESOURCE_URI)
public class ReplicationUIResource extends ComponentSupport implements Resource
{
  public static final String RESOURCE_URI = "/internal/ui/replication";

  public static final String HOSTED_REPOSITORIES_PATH = "service/rest" + RESOURCE_URI + "/repositories";

  public static final String VALIDATE_COMPATIBILITY_PATH = "service/rest" + RESOURCE_URI + "/validate-compatibility";

  /**
   * Format names that have a replication ingester; only hosted repositories of these formats are
   * offered for replication.
   */
  private final Set<String> supportedFormats;

  private final ReplicationConnectionManager replicationConnectionManager;

  private final TargetInstanceConnector targetInstanceConnector;

  private final ObjectMapper objectMapper;

  private final RepositoryManager repositoryManager;

  private final RepositoryPermissionChecker repositoryPermissionChecker;

  private final HostedType hosted;

  private final ApplicationVersion applicationVersion;

  private final CertificateRetriever certificateRetriever;

  private final TrustStore trustStore;

  @Inject
  public ReplicationUIResource(final Map<String, ReplicationIngester> supportedFormatsReplicationIngesters,
                               final ReplicationConnectionManager replicationConnectionManager,
                               final TargetInstanceConnector targetInstanceConnector,
                               final RepositoryManager repositoryManager,
                               final RepositoryPermissionChecker repositoryPermissionChecker,
                               final HostedType hosted,
                               @Named("repository-configuration") final ObjectMapper objectMapper,
                               final ApplicationVersion applicationVersion,
                               final CertificateRetriever certificateRetriever,
                               final TrustStore trustStore)
  {
    // Only the ingester map's keys are kept; the ingesters themselves are not used here.
    this.supportedFormats = supportedFormatsReplicationIngesters.keySet();
    this.replicationConnectionManager = checkNotNull(replicationConnectionManager);
    this.targetInstanceConnector = checkNotNull(targetInstanceConnector);
    this.objectMapper = checkNotNull(objectMapper);
    this.repositoryManager = checkNotNull(repositoryManager);
    this.repositoryPermissionChecker = checkNotNull(repositoryPermissionChecker);
    this.hosted = checkNotNull(hosted);
    this.applicationVersion = checkNotNull(applicationVersion);
    this.certificateRetriever = certificateRetriever;
    this.trustStore = trustStore;
  }

  /**
   * Test replication validates connection and returns list of available repositories.
   */
  @RequiresAuthentication
  @RequiresPermissions("nexus:replication:read")
  @POST
  @Consumes({APPLICATION_JSON})
  @Produces({APPLICATION_JSON})
  @Path("test-connection/")
  public List<ReplicationRepositoryXO> test(final ReplicationTestRequest request) throws URISyntaxException {

    // The UI sends a placeholder when the user did not retype a saved password. The real one is
    // then read from the stored connection with the request's name, and a missing connection fails
    // the request with an internal server error.
    String password = request.getDestinationInstancePassword();
    if (PasswordPlaceholder.is(password)) {
      final ReplicationConnection replicationConnection = replicationConnectionManager.getByName(request.getName())
          .orElseThrow(InternalServerErrorException::new);
      request.setDestinationInstancePassword(replicationConnection.getDestinationInstancePassword());
    }
    // The request itself is updated, so the restored password is read back from it here.
    return replicationTest(
        request.getDestinationInstanceUrl(),
        request.getDestinationInstanceUsername(),
        request.getDestinationInstancePassword(),
        request.isUseTrustStore(),
        request.getRepositoryFormat()
    );
  }

  /**
   * Tests whether the given version is compatible with the current version.
   *
   * @param sourceVersion Version of the source NxRM instance
   * @throws WebApplicationMessageException if incompatible versions
   */
  @RequiresAuthentication
  @GET
  @Path("validate-compatibility")
  @Produces({APPLICATION_JSON})
  public void validateCompatibility(@QueryParam("version") final String sourceVersion) {
    // Compatibility means exact string equality: 3.50.0 against 3.50.1 is rejected with 400.
    // StringUtils.equals is null-tolerant, so a missing version parameter is also rejected unless
    // the local version is null. On success the void method yields 204 No Content, which the
    // remote caller checks for.
    String targetVersion = applicationVersion.getVersion();
    if (!StringUtils.equals(sourceVersion, targetVersion)) {
      throw new WebApplicationMessageException(
          BAD_REQUEST,
          MessageFormat.format("Source version {0} does not match target version {1}", sourceVersion, targetVersion)
      );
    }
  }

  @RequiresAuthentication
  @GET
  @Path("repositories")
  @Produces(APPLICATION_JSON)
  public List<ReplicationRepositoryXO> getHostedRepositories(@QueryParam("repositoryFormat") final String repositoryFormat) {
    // A repository is kept only if the user can read or browse it, it is hosted, and its format
    // has an ingester. An empty or null repositoryFormat disables the last filter; otherwise the
    // format must match exactly. The name fills both leading XO fields, and the list is sorted by
    // name.
    List<ReplicationRepositoryXO> repositories = stream(repositoryManager.browse())
        .filter(repositoryPermissionChecker::userCanReadOrBrowse)
        .filter(repository -> repository.getType().equals(hosted))
        .filter(repository -> supportedFormats.contains(repository.getFormat().toString()))
        .filter(isNotEmpty(repositoryFormat) ? repository -> repository.getFormat().toString().equals(repositoryFormat)
            : repository -> true)
        .map(repository -> new ReplicationRepositoryXO(repository.getName(), repository.getName(),
            repository.getFormat().toString()))
        .sorted(comparing(ReplicationRepositoryXO::getName))
        .collect(toList());

    // An empty result is reported as 403 rather than an empty list, so the test connection call on
    // the remote side fails with that status.
    if (repositories.isEmpty()) {
      throw new WebApplicationMessageException(
          FORBIDDEN,
          "No browsable hosted repositories found"
      );
    }
    return repositories;
  }

  @RequiresAuthentication
  @GET
  @Path("repository-format")
  @Produces(APPLICATION_JSON)
  public String getRepositoryFormat(@QueryParam("repositoryName") final String repositoryName) {
    // Scans all repositories for an exact name match; no match gives a 500 with an empty message.
    return stream(repositoryManager.browse())
        .filter(repository -> repository.getName().equals(repositoryName))
        .findFirst()
        .orElseThrow(() -> new WebApplicationMessageException(INTERNAL_SERVER_ERROR, ""))
        .getFormat().toString();
  }

  private List<ReplicationRepositoryXO> replicationTest(
      final URI host,
      final String username,
      final String password,
      final boolean useTrustStore,
      final String repositoryFormat)
  {
    String path = host.getPath();
    URI base = host.resolve(path.endsWith("/") ? path : path + '/');

    // Runs before the listing, so certificate or version problems are reported before any
    // repository request is made.
    validateNexusCompatibility(username, password, useTrustStore, base);
    return getHostedRepositories(host, username, password, useTrustStore, base, repositoryFormat);
  }

  @SneakyThrows
  private List<ReplicationRepositoryXO> getHostedRepositories(
      final URI host,
      final String username,
      final String password,
      final boolean useTrustStore,
      final URI base,
      final String repositoryFormat)
  {
    // A fresh client per call, built with the tested credentials and trust store choice, is closed
    // by try-with-resources.
    try (CloseableHttpClient client = targetInstanceConnector.createHttpClient(username, password, useTrustStore)) {
      // The format is appended as given; for "maven2" the query is ?repositoryFormat=maven2, which
      // the remote's getHostedRepositories uses to filter.
      HttpGet hostedRepositoriesRequest = new HttpGet(base.resolve(HOSTED_REPOSITORIES_PATH + "/?repositoryFormat=" + repositoryFormat));
      HttpResponse hostedRepositoriesResponse = client.execute(hostedRepositoriesRequest);
      int statusCode = hostedRepositoriesResponse.getStatusLine().getStatusCode();

      // Any non-200 status from the remote, such as the 403 for no browsable repositories, is
      // passed back with the remote's status code and reason phrase.
      if (statusCode != HttpStatus.SC_OK) {
        log.debug(
            "Testing replication connection to host=\"{}\" with user=\"{}\" failed with status={}",
            host, username, statusCode);
        throw new WebApplicationMessageException(
            Status.fromStatusCode(statusCode),
            hostedRepositoriesResponse.getStatusLine().getReasonPhrase()
        );
      }

      // The body is read as a list of repository XOs with the repository-configuration mapper.
      return objectMapper.readValue(
          hostedRepositoriesResponse.getEntity().getContent(),
          new TypeReference<List<ReplicationRepositoryXO>>() {});
    }
    catch (IOException e) {
      log.error("Unable to create client to test remote nxrm instance", e);
      throw new WebApplicationMessageException(INTERNAL_SERVER_ERROR, e.getMessage());
    }
  }

  @SneakyThrows
  private void validateNexusCompatibility(
      final String username,
      final String password,
      final boolean useTrustStore,
      final URI base)
  {
    //test if certificate present if we are not ignoring trust store
    if (useTrustStore && !certificateExistsInTrustStore(base)) {
      // Checked before any HTTP call; a missing certificate is reported as 501 NOT_IMPLEMENTED.
      log.debug("Unable to find the certificate in the internal trust store");
      throw new WebApplicationMessageException(Status.NOT_IMPLEMENTED,
          "Unable to find the certificate in the internal trust store");
    }

    try (CloseableHttpClient client = targetInstanceConnector.createHttpClient(username, password, useTrustStore)) {

      String version = applicationVersion.getVersion();
      // Sends this instance's version. The remote's validateCompatibility compares it to its own
      // and answers 204 only on an exact match.
      HttpGet validateCompatibilityRequest = new HttpGet(base.resolve(VALIDATE_COMPATIBILITY_PATH + "?version=" + version));

      HttpResponse validateCompatibilityResponse = client.execute(validateCompatibilityRequest);
      int validateCompatibilityStatusCode = validateCompatibilityResponse.getStatusLine().getStatusCode();
      // Anything but 204 fails. The remote's body text becomes the message and its status is kept,
      // so a version mismatch reaches the UI as 400 with the mismatch text.
      if (validateCompatibilityStatusCode != HttpStatus.SC_NO_CONTENT) {
        String compatibilityErrorMessage = EntityUtils.toString(validateCompatibilityResponse.getEntity());
        log.debug("Testing replication connection version compatibility failed: " + compatibilityErrorMessage);
        throw new WebApplicationMessageException(
            Status.fromStatusCode(validateCompatibilityStatusCode),
            compatibilityErrorMessage);
      }
    }
    catch (IOException e) {
      log.error("Unable to create client to test remote nxrm instance", e);
      throw new WebApplicationMessageException(INTERNAL_SERVER_ERROR, e.getMessage());
    }
  }

  /**
   * Matches the host's first certificate against every trusted certificate by ID. Entries that
   * fail to convert are skipped, so one unreadable entry does not stop the search.
   */
  private boolean certificateExistsInTrustStore(final URI base) {
    // Fetched before the trust store is read, so an unreachable host yields 400 even if the trust
    // store is also failing.
    ApiCertificate hostCertificate = getHostCertificate(base);

    try {
      return trustStore.getTrustedCertificates().stream()
          .map(this::convertOrNull)
          .filter(Objects::nonNull)
          .anyMatch(trustedCertificate -> trustedCertificate.getId().equals(hostCertificate.getId()));
    }
    catch (KeystoreException e) {
      // Trust store access failures give a 500 with a fixed message; details go only to the log.
      log.error("An error occurred accessing the internal trust store.", e);
      throw new WebApplicationMessageException(INTERNAL_SERVER_ERROR, "An error occurred accessing the trust store.");
    }
  }

  private ApiCertificate getHostCertificate(final URI base) {
    String host = base.getHost();
    int port = base.getPort() > 0 ? base.getPort() : 443;

    try {
      // Only the first certificate in the returned array is compared.
      Certificate[] certificates = certificateRetriever.retrieveCertificates(host, port, null);
      if (certificates == null || certificates.length == 0) {
        // Thrown inside the try, so the generic catch below also catches it and rethrows a new 400
        // built from its message.
        throw new WebApplicationMessageException(BAD_REQUEST, "Unable to retrieve certificate from host: " + host);
      }
      return ApiCertificate.convert(certificates[0]);
    }
    catch (UnknownHostException e) {
      // Caught before the generic handler, so an unresolvable host gets its own message naming the
      // host.
      throw new WebApplicationMessageException(BAD_REQUEST, "Unknown host " + host);
    }
    catch (Exception e) {
      log.debug("Failed to retrieve certificate from host:{} on port:{}", host, port, e);
      throw new WebApplicationMessageException(BAD_REQUEST, e.getMessage());
    }
  }

  /**
   * Returns null instead of throwing so that the caller can filter failed conversions out of the
   * trust store stream.
   */
  private ApiCertificate convertOrNull(final Certificate certificate) {
    try {
      return ApiCertificate.convert(certificate);
    }
    catch (CertificateEncodingException | InvalidNameException | IOException e) {
      // Logged at info with the certificate and cause; the caller only sees the entry left out of
      // the comparison.
      log.info("Failed to convert certificate {}", certificate, e);
      return null;
    }
  }
}
