/*
 * Registers the backfill task type with the scheduler, giving it a type id, a display name and a
 * repository picker field.
 */
package com.telralix.nexus.replication.internal.tasks;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.common.upgrade.AvailabilityVersion;
import org.sonatype.nexus.formfields.RepositoryCombobox;
import org.sonatype.nexus.scheduling.TaskDescriptorSupport;

@AvailabilityVersion(from = "1.0")
@Singleton
@Named
public class ReplicationBackfillQueueTaskDescriptor
extends TaskDescriptorSupport
{
  /**
   * The task manager uses this id both to find backfill tasks already scheduled and to create new
   * task configurations.
   */
  public static final String TYPE_ID = "replication.backfill.queue";

  public static final String REPOSITORY_NAME_FIELD_ID = "repositoryName";

  /**
   * The task reads this key, but no form field is declared for it here, so it is present only when
   * a configuration sets it.
   */
  public static final String REPLICATION_ID_FIELD_ID = "replicationId";

  @Inject
  public ReplicationBackfillQueueTaskDescriptor() {
    super(TYPE_ID,
        ReplicationBackfillQueueTask.class,
        "Replication backfill queue",
        true,
        true,
        new RepositoryCombobox(REPOSITORY_NAME_FIELD_ID,
            "Repository",
            "Select the repository to backfill into the replication queue.",
            true));
  }
}
