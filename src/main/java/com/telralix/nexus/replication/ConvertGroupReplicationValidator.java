/*
 * Blocks converting a blob store while any repository stored in it takes part in replication, and
 * is tied to the nexus.replication.v1.enabled feature flag. validate first collects the names of
 * the repositories stored in the blob store. It then finds which of them are the source of a
 * replication connection, and which have the replication "enabled" attribute set. Sources are
 * checked first, so a blob store with both kinds reports only the sources. Any hit is logged and
 * thrown as a BlobStoreException.
 */
package com.telralix.nexus.replication;

import com.google.common.base.Preconditions;
import com.telralix.nexus.blobstore.group.GroupConvertValidator;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.blobstore.api.BlobStoreConfiguration;
import org.sonatype.nexus.blobstore.api.BlobStoreException;
import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.repository.manager.RepositoryManager;

@Named
@Singleton
@FeatureFlag(name = "nexus.replication.v1.enabled")
public class ConvertGroupReplicationValidator
    extends ComponentSupport
    implements GroupConvertValidator
{
  /**
   * Attribute map name in a repository's configuration; validate reads ENABLED_KEY inside it to
   * detect replication targets.
   */
  final public static String REPLICATION_KEY = "replication";

  final public static String ENABLED_KEY = "enabled";

  private final ReplicationConnectionManager replicationConnectionManager;

  private final RepositoryManager repositoryManager;

  @Inject
  public ConvertGroupReplicationValidator(final ReplicationConnectionManager replicationConnectionManager,
                                          final RepositoryManager repositoryManager)
  {
    this.replicationConnectionManager = Preconditions.checkNotNull(replicationConnectionManager);
    this.repositoryManager = Preconditions.checkNotNull(repositoryManager);
  }

  @Override
  public void validate(final BlobStoreConfiguration blobStoreConfiguration) {
    // browseForBlobStore yields an Iterable, so its spliterator is streamed sequentially to get
    // plain repository names.
    final List<String> repositoryNames = StreamSupport.stream(repositoryManager
            .browseForBlobStore(blobStoreConfiguration.getName()).spliterator(), false)
            .map(repo -> repo.getName())
            .collect(Collectors.toList());

    // One name is kept per matching connection, so a repository that is the source of two
    // connections is listed twice, e.g. "maven,maven".
    List<String> reposAsReplicationSources = replicationConnectionManager.list().stream()
            .filter(connection -> repositoryNames.contains(connection.getSourceRepositoryName()))
            .map(repCon -> repCon.getSourceRepositoryName())
            .collect(Collectors.toList());


    // A repository without the attribute, or without the enabled entry, counts as false and is not
    // a target.
    List<String> reposAsReplicationTargets = repositoryNames.stream()
            .filter(repoName -> repositoryManager.get(repoName).getConfiguration()
                    .attributes(REPLICATION_KEY).get(ENABLED_KEY, Boolean.class, false))
            .collect(Collectors.toList());

    String validationError;
    // The source check wins when both lists are non-empty, so only one kind of conflict is
    // reported per call.
    if (!reposAsReplicationSources.isEmpty()) {
      validationError = new StringBuilder("The blob store cannot be converted as it has repositories configured as sources in replication connections: ").append(String.join(",", reposAsReplicationSources)).toString();
      log.error(validationError);
      throw new BlobStoreException(validationError, null, null);

    } else if (!reposAsReplicationTargets.isEmpty()) {
      validationError = new StringBuilder("The blob store cannot be converted as it has repositories configured as targets in replication connections: ").append(String.join(",", reposAsReplicationTargets)).toString();
      log.error(validationError);
      throw new BlobStoreException(validationError, null, null);
    }
  }
}
