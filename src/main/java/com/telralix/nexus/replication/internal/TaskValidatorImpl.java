/*
 * Rejects task configurations and replication connections that would clash with replication. A
 * repository move is refused when the repository is an enabled replication target. Removing a
 * member from a blob store group is refused when any repository stored on the group or the member
 * is an enabled target or a replication source. Refusals surface as ValidationErrorsException
 * keyed on a form field, while connection checks go to the shared task validation helper.
 */
package com.telralix.nexus.replication.internal;

import com.google.common.base.Preconditions;
import com.telralix.nexus.blobstore.group.tasks.BlobStoreGroupMemberRemovalTaskConfiguration;
import com.telralix.nexus.blobstore.group.tasks.BlobStoreGroupMemberRemovalTaskValidator;
import com.telralix.nexus.replication.ReplicationConnectionManager;
import com.telralix.nexus.replication.ReplicationEnableException;
import com.telralix.nexus.replication.ReplicationTargetService;
import com.telralix.nexus.replication.db.model.ReplicationConnection;
import com.telralix.nexus.repository.move.tasks.RepositoryMoveTaskConfiguration;
import com.telralix.nexus.repository.move.tasks.RepositoryMoveTaskValidator;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.rest.ValidationErrorsException;

/**
 * Task validator verifying that repositories and blob stores involved in a Replication
 * are not moved or removed, and that replication connections do not conflict with other tasks.
 */
@Named
@Singleton
@FeatureFlag(name = "nexus.replication.v1.enabled")
public class TaskValidatorImpl
    extends ComponentSupport
    implements TaskValidator, RepositoryMoveTaskValidator, BlobStoreGroupMemberRemovalTaskValidator
{
  private final ReplicationTargetService replicationTargetService;

  private final RepositoryManager repositoryManager;

  private final ReplicationConnectionManager replicationConnectionManager;

  private final TaskValidationUtil taskValidationUtil;

  /**
   * Each dependency goes through checkNotNull, so a missing one fails at construction with a
   * NullPointerException rather than later inside a validate call.
   */
  @Inject
  public TaskValidatorImpl(
      final ReplicationTargetService replicationTargetService,
      final RepositoryManager repositoryManager,
      final ReplicationConnectionManager replicationConnectionManager,
      final TaskValidationUtil taskValidationUtil)
  {
    this.replicationTargetService = Preconditions.checkNotNull(replicationTargetService);
    this.repositoryManager = Preconditions.checkNotNull(repositoryManager);
    this.replicationConnectionManager = Preconditions.checkNotNull(replicationConnectionManager);
    this.taskValidationUtil = Preconditions.checkNotNull(taskValidationUtil);
  }

  /**
   * A new connection is checked only by its source repository name, and any
   * ReplicationEnableException from the helper reaches the caller unchanged.
   */
  @Override
  public void validate(final ReplicationConnection replicationConnection) throws ReplicationEnableException {
    taskValidationUtil.ensureNoConflictingTasks(replicationConnection.getSourceRepositoryName());
  }

  @Override
  public void validate(final RepositoryMoveTaskConfiguration repositoryMoveTaskConfiguration) {
    // The name is read from the raw configuration key, which is also the field name reported in
    // the error. A null name matches no target, because equals is called on the target's name, so
    // validation passes.
    String repositoryName = repositoryMoveTaskConfiguration.getString("moveRepositoryName");

    log.debug("validating {} is not a replication target", repositoryName);

    // Comparison is an exact, case-sensitive match on repository name, and only targets the
    // service reports as enabled are considered.
    if (replicationTargetService.getEnabledTargetRepositories().stream()
            .anyMatch(repo -> repo.getName().equals(repositoryName))) {
      throw new ValidationErrorsException("moveRepositoryName",
          "Repository " + repositoryName + " cannot be moved because it is configured as a target of replication. " +
              "Please review the help documentation to resolve this condition.");
    }
  }

  @Override
  public void validate(final BlobStoreGroupMemberRemovalTaskConfiguration blobStoreGroupMemberRemovalTaskConfiguration) {
    String blobstoreGroupName = blobStoreGroupMemberRemovalTaskConfiguration.getFromGroup();
    String blobstoreMember = blobStoreGroupMemberRemovalTaskConfiguration.getMemberToRemove();
    // Both name lists are built once so the two checks below can reuse them. A repository lands in
    // a list when browseForBlobStore returns it for that blob store name.
    List<String> groupRepositoryNames = StreamSupport.stream(repositoryManager.browseForBlobStore(blobstoreGroupName)
            .spliterator(), false).map(Repository::getName).collect(Collectors.toList());
    List<String> memberRepositoryNames = StreamSupport.stream(repositoryManager.browseForBlobStore(blobstoreMember)
            .spliterator(), false).map(Repository::getName).collect(Collectors.toList());

    log.debug("validating {} and {} are not replication sources or targets", blobstoreGroupName, blobstoreMember);

    // A match in either list blocks removal, so a target stored only on the group still blocks
    // removing the member. The target check runs first, so a repository that is both target and
    // source gets the target message.
    if (replicationTargetService.getEnabledTargetRepositories().stream()
        .map(Repository::getName)
        .anyMatch(repo -> groupRepositoryNames.contains(repo) || memberRepositoryNames.contains(repo))) {
      throw new ValidationErrorsException("fromGroup",
          "Blobstore " + blobstoreMember + " cannot be removed from " + blobstoreGroupName + " because it is " +
              "configured as a target of replication. Please review the help documentation to resolve this condition.");
    }
    // Source repositories are plain names compared directly against both lists, and both errors
    // are reported against the fromGroup field.
    if (replicationConnectionManager.getSourceRepositories().stream()
        .anyMatch(repo -> groupRepositoryNames.contains(repo) || memberRepositoryNames.contains(repo))) {
      throw new ValidationErrorsException("fromGroup",
          "Blobstore " + blobstoreMember + " cannot be removed from " + blobstoreGroupName + " because it is " +
              "configured as a source of replication. Please review the help documentation to resolve this condition.");
    }
  }
}
