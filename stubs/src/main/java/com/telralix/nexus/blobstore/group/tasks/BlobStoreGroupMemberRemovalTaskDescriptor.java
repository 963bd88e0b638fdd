// Stand-in for the blob store group module: the task type that removes a member from a group blob store; every bound
// validator checks it before it is created, and the removal itself is only logged.
package com.telralix.nexus.blobstore.group.tasks;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.scheduling.TaskConfiguration;
import org.sonatype.nexus.scheduling.TaskDescriptorSupport;
import org.sonatype.nexus.scheduling.TaskSupport;

@Named
@Singleton
public class BlobStoreGroupMemberRemovalTaskDescriptor
    extends TaskDescriptorSupport
{
  public static final String TYPE_ID = "blobstore.group.memberRemoval";

  private final List<BlobStoreGroupMemberRemovalTaskValidator> validators;

  @Inject
  public BlobStoreGroupMemberRemovalTaskDescriptor(final List<BlobStoreGroupMemberRemovalTaskValidator> validators) {
    super(TYPE_ID, BlobStoreGroupMemberRemovalTask.class, "Blob store group member removal", true, true);
    this.validators = validators;
  }

  @Override
  public TaskConfiguration createTaskConfiguration() {
    BlobStoreGroupMemberRemovalTaskConfiguration configuration = new BlobStoreGroupMemberRemovalTaskConfiguration();
    configuration.setTypeId(TYPE_ID);
    configuration.setName(getName());
    return configuration;
  }

  @Override
  public void validate(final TaskConfiguration configuration) {
    validators.forEach(validator -> validator.validate((BlobStoreGroupMemberRemovalTaskConfiguration) configuration));
  }

  @Named
  public static class BlobStoreGroupMemberRemovalTask
      extends TaskSupport
  {
    @Override
    protected Object execute() {
      log.info("Removing member {} from blob store group {}",
          getConfiguration().getString(BlobStoreGroupMemberRemovalTaskConfiguration.MEMBER_TO_REMOVE_KEY),
          getConfiguration().getString(BlobStoreGroupMemberRemovalTaskConfiguration.FROM_GROUP_KEY));
      return null;
    }

    @Override
    public String getMessage() {
      return "Remove a member from a blob store group";
    }
  }
}
