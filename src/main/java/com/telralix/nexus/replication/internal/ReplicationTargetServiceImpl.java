/*
 * Turns hosted repositories on and off as replication targets by editing the "replication" and
 * "storage" attribute maps of their stored configuration, and keeps a cached list of the
 * repositories whose replication flag is set. enable and disable both resolve the repository
 * through getRepository and check the current flag first. They then rewrite the attributes and
 * persist them through updateRepositoryConfiguration. enable saves the existing write policy under
 * originalWritePolicy before forcing REPLICATION_ONLY, and disable puts it back when one was
 * saved. getEnabledTargetRepositories fills the cache lazily, and the RepositoryEvent handler
 * empties it so that the next call rebuilds it; both work while holding the list's lock.
 */
package com.telralix.nexus.replication.internal;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.replication.ReplicationEnableException;
import com.telralix.nexus.replication.ReplicationTargetService;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.RepositoryEvent;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.config.WritePolicy;
import org.sonatype.nexus.repository.manager.RepositoryManager;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Implementation of {@link ReplicationTargetService}
 */
@Named
@Singleton
@FeatureFlag(name = "nexus.replication.v1.enabled")
public class ReplicationTargetServiceImpl
    extends ComponentSupport
    implements ReplicationTargetService, EventAware
{
  public static final String REPLICATION_KEY = "replication";

  public static final String ENABLED_KEY = "enabled";

  public static final String ORIGINAL_WRITE_POLICY = "originalWritePolicy";

  public static final String CONNECTION_NAME_KEY = "connectionName";

  public static final String SOURCE_REPOSITORY_KEY = "sourceRepoName";

  private static final String REPOSITORY_WITH_SPACE = "repository ";

  /**
   * Doubles as the lock object for filling and clearing. An empty list means "not loaded", so when
   * no repository has replication enabled, every call rescans all repositories.
   */
  private final List<Repository> cachedTargetRepositories = new ArrayList<>();

  private final RepositoryManager repositoryManager;

  private final BlobStoreManager blobStoreManager;

  private final TaskValidationUtil taskValidationUtil;

  @Inject
  public ReplicationTargetServiceImpl(final RepositoryManager repositoryManager,
                                      final TaskValidationUtil taskValidationUtil,
                                      final BlobStoreManager blobStoreManager)
  {
    this.repositoryManager = checkNotNull(repositoryManager);
    this.taskValidationUtil = checkNotNull(taskValidationUtil);
    this.blobStoreManager = checkNotNull(blobStoreManager);
  }

  @Override
  public void enable(final String targetRepositoryName,
                     final String connectionName,
                     final String sourceRepositoryName)
      throws ReplicationEnableException
  {
    Repository repository = getRepository(targetRepositoryName);

    Configuration configuration = repository.getConfiguration();
    // A missing attribute defaults to false, so a repository that was never configured for
    // replication counts as not replicating.
    boolean repositoryAlreadyReplicating = configuration.attributes(REPLICATION_KEY)
        .get(ENABLED_KEY, Boolean.class, false);
    if (repositoryAlreadyReplicating) {
      throw new ReplicationEnableException(
          REPOSITORY_WITH_SPACE + targetRepositoryName + " already has replication enabled");
    }

    String blobStoreName = configuration.attributes("storage").get("blobStoreName", String.class);
    // Only the blob store's type string is compared; a store of type "Group" is rejected before
    // any attribute is touched.
    if (blobStoreManager.get(blobStoreName).getBlobStoreConfiguration().getType().equals("Group")) {
      throw new ReplicationEnableException(REPOSITORY_WITH_SPACE + targetRepositoryName 
              + " is part of a Group Blob Store and it's not currently supported.");
    }

    // Runs after the configuration checks but before any attribute is written, so a running
    // conflicting task aborts the call with the configuration still unmodified.
    taskValidationUtil.ensureNoConflictingTasks(repository.getName());

    configuration.attributes(REPLICATION_KEY).set(ENABLED_KEY, true);
    // The old policy has to be read here, before the next statement overwrites writePolicy, or
    // disable would have nothing to restore.
    configuration.attributes(REPLICATION_KEY)
        .set(ORIGINAL_WRITE_POLICY, configuration.attributes("storage").require("writePolicy"));

    configuration.attributes("storage").set("writePolicy", WritePolicy.REPLICATION_ONLY);

    configuration.attributes(REPLICATION_KEY).set(CONNECTION_NAME_KEY, connectionName);
    configuration.attributes(REPLICATION_KEY).set(SOURCE_REPOSITORY_KEY, sourceRepositoryName);

    // Nothing is persisted until this call, so a failure in any earlier check leaves the stored
    // configuration unchanged.
    updateRepositoryConfiguration(configuration);
  }

  @Override
  public void disable(final String targetRepositoryName)
      throws ReplicationEnableException
  {
    Repository repository = getRepository(targetRepositoryName);

    Configuration configuration = repository.getConfiguration();
    boolean repositoryAlreadyReplicating = configuration.attributes(REPLICATION_KEY)
        .get(ENABLED_KEY, Boolean.class, false);
    if (!repositoryAlreadyReplicating) {
      throw new ReplicationEnableException(
          REPOSITORY_WITH_SPACE + targetRepositoryName + " does not have replication enabled");
    }

    configuration.attributes(REPLICATION_KEY).set(ENABLED_KEY, false);

    // Read before the cleanup below, because the key is removed once its value has been written
    // back.
    Object originalWritePolicy = configuration.attributes(REPLICATION_KEY).get(ORIGINAL_WRITE_POLICY);

    // The connection and source keys are kept, with empty strings, rather than removed.
    configuration.attributes(REPLICATION_KEY).set(CONNECTION_NAME_KEY, "");
    configuration.attributes(REPLICATION_KEY).set(SOURCE_REPOSITORY_KEY, "");
    // the original write policy may not have been recorded
    if (originalWritePolicy != null) {
      // toString stores a plain string whatever object type was saved in originalWritePolicy by
      // enable.
      configuration.attributes("storage").set("writePolicy", originalWritePolicy.toString());
      configuration.attributes(REPLICATION_KEY).remove(ORIGINAL_WRITE_POLICY);
    }
    updateRepositoryConfiguration(configuration);
  }

  @Subscribe
  @VisibleForTesting
  void on(final RepositoryEvent event) {
    synchronized (cachedTargetRepositories) {
      if (!cachedTargetRepositories.isEmpty()) {
        log.debug("RepositoryEvent has occurred, clearing the replication sync log cache.");
        cachedTargetRepositories.clear();
      }
    }
  }

  @Override
  public List<Repository> getEnabledTargetRepositories() {
    synchronized (cachedTargetRepositories) {
      // Lazy fill: the first call after construction or after a RepositoryEvent browses every
      // repository and keeps only those whose replication "enabled" flag is true.
      if (cachedTargetRepositories.isEmpty()) {
        log.debug("Populating target repository cache from database.");
        cachedTargetRepositories
            .addAll(
                StreamSupport.stream(repositoryManager.browse().spliterator(), false)
                    .filter(repository -> repository.getConfiguration().attributes(REPLICATION_KEY)
                        .get(ENABLED_KEY, Boolean.class, false))
                    .collect(Collectors.toList()));
      }
      // Returns a copy, so callers can iterate or modify it outside the lock without affecting the
      // cache or being disturbed by a later clear.
      return new ArrayList<>(cachedTargetRepositories);
    }
  }

  /**
   * Shared by enable and disable: a name with no repository, or a repository whose type value is
   * not "hosted", ends the call with ReplicationEnableException.
   */
  private Repository getRepository(final String repositoryName) throws ReplicationEnableException {
    Repository repository = repositoryManager.get(repositoryName);
    if (repository == null) {
      throw new ReplicationEnableException("source repository for the replication connection not found");
    }
    if (!repository.getType().getValue().equals("hosted")) {
      throw new ReplicationEnableException(REPOSITORY_WITH_SPACE + repository.getName() +
          " must be a hosted type repository");
    }
    return repository;
  }


  /**
   * Any exception from the update, checked or unchecked, becomes a ReplicationEnableException;
   * only the repository name reaches the log and the message.
   */
  private void updateRepositoryConfiguration(final Configuration repositoryConfiguration)
      throws ReplicationEnableException
  {
    try {
      repositoryManager.update(repositoryConfiguration);
    }
    catch (Exception e) {
      log.error("unable to update configuration for repository {}", repositoryConfiguration.getRepositoryName());
      throw new ReplicationEnableException(
          "unable to update configuration for repository " + repositoryConfiguration.getRepositoryName());
    }
  }
}
