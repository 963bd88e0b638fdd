// Stand-in for the repository move module: the task type that moves a repository to another blob store; every bound
// validator checks it before it is created, and the move itself is only logged.
package com.telralix.nexus.repository.move.tasks;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.scheduling.TaskConfiguration;
import org.sonatype.nexus.scheduling.TaskDescriptorSupport;
import org.sonatype.nexus.scheduling.TaskSupport;

@Named
@Singleton
public class RepositoryMoveTaskDescriptor
    extends TaskDescriptorSupport
{
  public static final String TYPE_ID = "repository.move";

  private final List<RepositoryMoveTaskValidator> validators;

  @Inject
  public RepositoryMoveTaskDescriptor(final List<RepositoryMoveTaskValidator> validators) {
    super(TYPE_ID, RepositoryMoveTask.class, "Repository move", true, true);
    this.validators = validators;
  }

  @Override
  public TaskConfiguration createTaskConfiguration() {
    RepositoryMoveTaskConfiguration configuration = new RepositoryMoveTaskConfiguration();
    configuration.setTypeId(TYPE_ID);
    configuration.setName(getName());
    return configuration;
  }

  @Override
  public void validate(final TaskConfiguration configuration) {
    validators.forEach(validator -> validator.validate((RepositoryMoveTaskConfiguration) configuration));
  }

  @Named
  public static class RepositoryMoveTask
      extends TaskSupport
  {
    @Override
    protected Object execute() {
      log.info("Moving repository {}", getConfiguration().getString("moveRepositoryName"));
      return null;
    }

    @Override
    public String getMessage() {
      return "Move repository " + getConfiguration().getString("moveRepositoryName");
    }
  }
}
