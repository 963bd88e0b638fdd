/*
 * Registers the pull task type under its id with one repository field. The task reads that field
 * back by the same field id to build its message.
 */
package com.telralix.nexus.replication.internal.pull;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.formfields.RepositoryCombobox;
import org.sonatype.nexus.scheduling.TaskDescriptorSupport;

/**
 * The task type that {@link PullReplicationTaskManager} schedules for each proxy repository with preemptive pull.
 */
@Named
@Singleton
public class PullReplicationTaskDescriptor
    extends TaskDescriptorSupport
{
  public static final String TYPE_ID = "replication.pull";

  public static final String REPOSITORY_NAME_FIELD_ID = "repositoryName";

  @Inject
  public PullReplicationTaskDescriptor() {
    // The final true passed to RepositoryCombobox makes the repository field required.
    super(TYPE_ID,
        PullReplicationTask.class,
        "Replication pull",
        false,
        false,
        new RepositoryCombobox(REPOSITORY_NAME_FIELD_ID, "Repository", "Select the proxy repository to pull into.",
            true));
  }
}
