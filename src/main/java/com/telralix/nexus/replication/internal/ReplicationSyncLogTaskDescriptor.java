/*
 * Registers the replication ingest task type and ties TYPE_ID to ReplicationSyncLogTask, with no
 * form fields. Task configurations created from it have task state logging turned off.
 */
package com.telralix.nexus.replication.internal;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.common.upgrade.AvailabilityVersion;
import org.sonatype.nexus.formfields.FormField;
import org.sonatype.nexus.scheduling.TaskConfiguration;
import org.sonatype.nexus.scheduling.TaskDescriptorSupport;

@AvailabilityVersion(from = "1.0")
@Named
@Singleton
@FeatureFlag(name = "nexus.replication.v1.enabled")
public class ReplicationSyncLogTaskDescriptor extends TaskDescriptorSupport
{
  /**
   * ReplicationSyncLogTaskManager finds and creates the scheduled ingest task by this id.
   */
  public static final String TYPE_ID = "replication.ingest";

  @Inject
  public ReplicationSyncLogTaskDescriptor() {
    // No form fields; the task is neither visible nor exposed.
    super(TYPE_ID, ReplicationSyncLogTask.class, "Replication ingest", false, false, new FormField[0]);
  }

  @Override
  public TaskConfiguration createTaskConfiguration() {
    TaskConfiguration taskConfiguration = super.createTaskConfiguration();
    taskConfiguration.setLogTaskState(false);
    return taskConfiguration;
  }
}
