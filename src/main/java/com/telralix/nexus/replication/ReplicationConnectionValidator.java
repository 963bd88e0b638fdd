/*
 * Checks a replication connection before it is accepted, failing fast with the first problem
 * found. validate resolves the source repository's blob store, which also confirms the repository
 * exists. It then rejects group blob stores and blob stores whose attributes are being backfilled.
 * Next it compares the source format with the target format fetched over HTTP from the destination
 * instance, and finally checks for conflicting tasks. Local problems come back as
 * ValidationErrorsException, mostly tied to the sourceRepositoryName field; remote failures come
 * back as WebApplicationMessageException.
 */
package com.telralix.nexus.replication;

import com.google.common.base.Preconditions;
import com.telralix.nexus.replication.db.model.ReplicationConnection;
import com.telralix.nexus.replication.internal.TaskValidationUtil;

import java.net.URI;
import java.nio.charset.StandardCharsets;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreConfiguration;
import org.sonatype.nexus.blobstore.api.BlobStoreLocator;
import org.sonatype.nexus.blobstore.api.RepositoryDoesNotExistException;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.replication.ReplicationBlobStoreStatusManager;
import org.sonatype.nexus.rest.ValidationErrorsException;
import org.sonatype.nexus.rest.WebApplicationMessageException;

/**
 * Validation for Replication Connection
 */
@Named
@Singleton
public class ReplicationConnectionValidator
extends ComponentSupport
{
  public static final String REPOSITORY_FORMAT_PATH = "service/rest/internal/ui/replication/repository-format";

  /**
   * Field name the validation errors are attached to, so they can be shown against the source
   * repository input.
   */
  private static final String SOURCE_REPOSITORY_FIELD = "sourceRepositoryName";

  private final RepositoryManager repositoryManager;

  private final BlobStoreLocator blobStoreLocator;

  private final ReplicationBlobStoreStatusManager replicationBlobStoreStatusManager;

  private final TaskValidationUtil taskValidationUtil;

  private final TargetInstanceConnector targetInstanceConnector;

  @Inject
  public ReplicationConnectionValidator(
      final RepositoryManager repositoryManager,
      final BlobStoreLocator blobStoreLocator,
      final ReplicationBlobStoreStatusManager replicationBlobStoreStatusManager,
      final TaskValidationUtil taskValidationUtil,
      final TargetInstanceConnector targetInstanceConnector)
  {
    this.repositoryManager = Preconditions.checkNotNull(repositoryManager);
    this.blobStoreLocator = Preconditions.checkNotNull(blobStoreLocator);
    this.replicationBlobStoreStatusManager = Preconditions.checkNotNull(replicationBlobStoreStatusManager);
    this.taskValidationUtil = Preconditions.checkNotNull(taskValidationUtil);
    this.targetInstanceConnector = Preconditions.checkNotNull(targetInstanceConnector);
  }

  public void validate(final ReplicationConnection replicationConnection) {
    final BlobStore sourceBlobStore = getSourceBlobStore(replicationConnection);
    ensureNotPartOfAGroupBlobStore(sourceBlobStore);
    ensureBlobStoreNotUpdatingAttributes(replicationConnection, sourceBlobStore);
    ensureRepositoriesShareFormat(replicationConnection);

    try {
      // A ReplicationEnableException from the task check is turned into a field error carrying the
      // same message; it runs last, after the remote format request.
      taskValidationUtil.ensureNoConflictingTasks(replicationConnection.getSourceRepositoryName());
    } catch (ReplicationEnableException e) {
      throw new ValidationErrorsException().withError(SOURCE_REPOSITORY_FIELD, e.getMessage());
    }
  }

  private BlobStore getSourceBlobStore(final ReplicationConnection replicationConnection) {
    final String sourceRepositoryName = replicationConnection.getSourceRepositoryName();
    BlobStore sourceBlobStore;

    try {
      // The locator is queried by repository name, not blob store name; an unknown repository
      // becomes a field error rather than a lookup failure.
      sourceBlobStore = blobStoreLocator.getBlobStore(sourceRepositoryName);
    } catch (RepositoryDoesNotExistException e) {
      throw new ValidationErrorsException().withError(SOURCE_REPOSITORY_FIELD, "repository " + sourceRepositoryName + " does not exist");
    }
    return sourceBlobStore;
  }

  private void ensureBlobStoreNotUpdatingAttributes(final ReplicationConnection replicationConnection, final BlobStore sourceBlobStore) {
    final String sourceRepositoryName = replicationConnection.getSourceRepositoryName();
    final BlobStoreConfiguration blobStoreConfiguration = sourceBlobStore.getBlobStoreConfiguration();
    ReplicationBlobStoreStatusManager.BlobStoreReplicationStatus replicationStatus =
        replicationBlobStoreStatusManager.getReplicationStatus(blobStoreConfiguration);

    // Only the ATTRIBUTES_UPGRADING status blocks; every other status passes.
    if (replicationStatus == ReplicationBlobStoreStatusManager.BlobStoreReplicationStatus.ATTRIBUTES_UPGRADING) {
      throw new ValidationErrorsException().withError(SOURCE_REPOSITORY_FIELD, "Replication cannot be enabled on repository "
          + sourceRepositoryName + " when blob store attributes are being backfilled");
    }
  }

  private void ensureNotPartOfAGroupBlobStore(final BlobStore sourceBlobStore) {
    // Exact, case-sensitive match on the configured type string.
    final boolean isGroup = sourceBlobStore.getBlobStoreConfiguration().getType().equals("Group");
    if (isGroup) {
      throw new ValidationErrorsException().withError(SOURCE_REPOSITORY_FIELD,
          "You have selected a repository that is using a group blob store. "
              + "Replication is not yet supported for repositories using group blob stores.");
    }
  }

  /**
   * Validate that both the source and target repositories have the same repository format.
   */
  private void ensureRepositoriesShareFormat(final ReplicationConnection replicationConnection) {
    // The source format is taken from the local repository's format text and compared as a plain
    // string with the body returned by the remote instance.
    final String sourceFormat = repositoryManager.get(replicationConnection.getSourceRepositoryName()).getFormat().toString();
    final String targetFormat = getTargetRepositoryFormat(replicationConnection);
    if (!targetFormat.equals(sourceFormat)) {
      // Unlike the other checks, this error is added without a field name.
      throw new ValidationErrorsException().withError(String.format(
          "Source Repository %s with format %s should have the same format as the target repository %s with format %s",
          replicationConnection.getSourceRepositoryName(), sourceFormat, replicationConnection.getDestinationRepositoryName(),
          targetFormat));
    }
  }

  private String getTargetRepositoryFormat(final ReplicationConnection replicationConnection) {
    URI hostUri = URI.create(replicationConnection.getDestinationInstanceUrl());
    URI baseUrl = hostUri.resolve(hostUri.getPath().endsWith("/") ? hostUri.getPath() : (hostUri.getPath() + "/"));

    // Starts as the base URL so the error log has an address even when creating the client fails.
    String requestUrl = baseUrl.toString();
    // try-with-resources closes the client on every path, including the thrown errors.
    try (
        CloseableHttpClient httpclient = targetInstanceConnector.createHttpClient(
            replicationConnection.getDestinationInstanceUsername(),
            replicationConnection.getDestinationInstancePassword(),
            replicationConnection.isUseTrustStore()
        )) {
      // Construct the repository format path for the provided URI
      URI formatRequestUri = baseUrl.resolve(REPOSITORY_FORMAT_PATH
          + "/?repositoryName=" + replicationConnection.getDestinationRepositoryName());
      HttpGet httpget = new HttpGet(formatRequestUri);
      // Replaced by the request's text form so the log shows the full request URI once it is
      // built.
      requestUrl = httpget.toString();
      HttpResponse response = httpclient.execute(httpget);

      int statusCode = response.getStatusLine().getStatusCode();
      // Any status other than 200, including other 2xx codes, is treated as a failure and reported
      // with the remote status and reason phrase.
      if (statusCode != HttpStatus.SC_OK) {
        log.debug("Obtaining repository format from host=\"{}\" with user=\"{}\" and repository=\"{}\" failed with status={}",
            hostUri, replicationConnection.getDestinationInstanceUsername(), replicationConnection.getDestinationRepositoryName(), statusCode);
        // Passed on as it is by the first catch below, so the caller sees the remote status.
        throw new WebApplicationMessageException(
            Response.Status.fromStatusCode(statusCode),
            response.getStatusLine().getReasonPhrase());
      }
      // The whole response body, read as UTF-8, is taken as the target format string.
      return IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
    }
    catch (WebApplicationMessageException e) {
      throw e;
    }
    catch (Exception e) {
      // Every other failure, e.g. an I/O error or a client that cannot be built, is logged with
      // the URL and surfaced as a 500 carrying the exception message.
      log.error("Unable to validate format on target repository: {}", requestUrl, e);
      throw new WebApplicationMessageException(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage());
    }
  }
}
