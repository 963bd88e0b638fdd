/*
 * Blocks promoting a blob store to a group when any repository stored in it takes part in
 * replication. validate collects the names of the repositories backed by the given blob store. It
 * checks them against the stored replication connections (as sources) and against each
 * repository's own replication flag (as targets). A non-empty result is logged and thrown as a
 * BlobStoreException, with the source check reported before the target check.
 */
package com.telralix.nexus.replication;

import com.telralix.nexus.blobstore.group.GroupPromoteValidator;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.blobstore.api.BlobStoreConfiguration;
import org.sonatype.nexus.blobstore.api.BlobStoreException;
import org.sonatype.nexus.repository.manager.RepositoryManager;

import static com.google.common.base.Preconditions.checkNotNull;

@Named
public class PromoteGroupReplicationValidator
    extends ComponentSupport
    implements GroupPromoteValidator
{
  /**
   * Key of the attribute map in a repository's configuration that holds the replication settings.
   */
  public static final String REPLICATION_KEY = "replication";

  public static final String ENABLED_KEY = "enabled";

  private final ReplicationConnectionStore replicationConnectionStore;

  private final RepositoryManager repositoryManager;

  @Inject
  public PromoteGroupReplicationValidator(final ReplicationConnectionStore replicationConnectionStore,
                                          final RepositoryManager repositoryManager) {
    this.replicationConnectionStore = checkNotNull(replicationConnectionStore);
    this.repositoryManager = checkNotNull(repositoryManager);
  }

  @Override
  public void validate(final BlobStoreConfiguration blobStoreConfiguration) {
    // Repositories are found by the blob store configuration's name, and only their names are kept
    // for the checks below.
    final List<String> repositoryNames = StreamSupport.stream(repositoryManager.browseForBlobStore(blobStoreConfiguration.getName())
                                                          .spliterator(), false)
        .map(repo -> repo.getName())
        .collect(Collectors.toList());

    // A repository that is the source of several connections appears once per connection, so its
    // name can repeat in the message.
    List<String> reposAsReplicationSources = replicationConnectionStore.list().stream()
       .filter(connection -> repositoryNames.contains(connection.getSourceRepositoryName()))
       .map(repCon -> repCon.getSourceRepositoryName()).collect(Collectors.toList());

    // A repository counts as a target only when its replication attributes hold enabled as true; a
    // missing value reads as false.
    List<String> reposAsReplicationTargets = repositoryNames.stream()
        .filter(repoName -> repositoryManager.get(repoName).getConfiguration().attributes(REPLICATION_KEY)
            .get(ENABLED_KEY, Boolean.class, false))
        .collect(Collectors.toList());

    // Sources are checked first, so when both lists are non-empty only the sources are reported.
    if (!reposAsReplicationSources.isEmpty()) {
      String validationError = "The blob store cannot be promoted as it has repositories configured as sources in replication connections: ".concat(String.join(",", reposAsReplicationSources));
      log.error(validationError);
      throw new BlobStoreException(validationError, null, null);
    }

    if (!reposAsReplicationTargets.isEmpty()) {
      String validationError = "The blob store cannot be promoted as it has repositories configured as targets in replication connections: ".concat(String.join(",", reposAsReplicationTargets));
      log.error(validationError);
      throw new BlobStoreException(validationError, null, null);
    }
  }
}
