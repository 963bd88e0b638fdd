/*
 * Scheduled repository task that starts a backfill, either for one replication connection or for
 * every connection the repository feeds. The choice depends on whether the configuration holds a
 * replication id, and appliesTo uses the same rule to decide which repositories the task runs
 * against.
 */
package com.telralix.nexus.replication.internal.tasks;

import com.telralix.nexus.replication.ReplicationConnectionManager;
import com.telralix.nexus.replication.db.model.ReplicationConnection;

import java.util.Collection;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.RepositoryTaskSupport;
import org.sonatype.nexus.scheduling.Cancelable;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.telralix.nexus.replication.internal.tasks.ReplicationBackfillQueueTaskDescriptor.REPLICATION_ID_FIELD_ID;

/**
 * Backfills existing assets into the replication queue.
 */
@Named
public class ReplicationBackfillQueueTask
  extends RepositoryTaskSupport
  implements Cancelable
{
  private final ReplicationBackfillQueueService replicationBackfillQueueService;

  private final ReplicationConnectionManager replicationConnectionManager;

  @Inject
  public ReplicationBackfillQueueTask(final ReplicationBackfillQueueService replicationBackfillQueueService,
                                      final ReplicationConnectionManager replicationConnectionManager)
  {
    this.replicationBackfillQueueService = checkNotNull(replicationBackfillQueueService);
    this.replicationConnectionManager = checkNotNull(replicationConnectionManager);
  }

  @Override
  protected void execute(final Repository repository) {
    String replicationConnectionId = getConfiguration().getString(REPLICATION_ID_FIELD_ID);

    if (replicationConnectionId != null) {
      // The task's own cancel flag serves as the stop supplier, so canceling the task is what ends
      // a backfill early.
      replicationBackfillQueueService.backfillByReplicationConnection(replicationConnectionId, this::isCanceled);
    }
    else {
      replicationBackfillQueueService.backfill(repository.getName(), this::isCanceled);
    }
  }

  @Override
  protected boolean appliesTo(final Repository repository) {
    String replicationConnectionId = getConfiguration().getString(REPLICATION_ID_FIELD_ID);

    if (replicationConnectionId != null) {
      // With an id set, the task applies only when that connection exists and its source
      // repository name exactly equals this repository's name; an unknown id yields false.
      return replicationConnectionManager.getById(replicationConnectionId)
          .map(connection -> connection.getSourceRepositoryName().equals(repository.getName()))
          .orElse(false);
    }

    Collection<ReplicationConnection> replicationConnectionList = replicationConnectionManager.list();

    // Without an id, any connection that sources this repository is enough; for example, one
    // matching connection among ten makes the task apply.
    return replicationConnectionList.stream()
        .anyMatch(rc -> repository.getName().equals(rc.getSourceRepositoryName()));

  }

  @Override
  public String getMessage() {
    return "Add all items from selected repository into the replication queue.";
  }
}
