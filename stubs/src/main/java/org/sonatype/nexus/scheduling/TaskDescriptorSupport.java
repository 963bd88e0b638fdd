// Stand-in for the host: base class of a task descriptor.
package org.sonatype.nexus.scheduling;

import org.sonatype.nexus.formfields.FormField;

import static com.google.common.base.Preconditions.checkNotNull;

public abstract class TaskDescriptorSupport
    implements TaskDescriptor
{
  private final String id;

  private final Class<? extends TaskSupport> type;

  private final String name;

  public TaskDescriptorSupport(
      final String id,
      final Class<? extends TaskSupport> type,
      final String name,
      final boolean visible,
      final boolean exposed,
      final FormField... formFields)
  {
    this(id, type, name, visible, exposed, false, formFields);
  }

  /**
   * visible, exposed, requestRecovery and formFields are ignored in this stub, unlike Nexus, whose
   * descriptor stores them and returns them from its getters.
   */
  public TaskDescriptorSupport(
      final String id,
      final Class<? extends TaskSupport> type,
      final String name,
      final boolean visible,
      final boolean exposed,
      final boolean requestRecovery,
      final FormField... formFields)
  {
    this.id = checkNotNull(id);
    this.type = checkNotNull(type);
    this.name = checkNotNull(name);
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public Class<? extends TaskSupport> getType() {
    return type;
  }

  @Override
  public TaskConfiguration createTaskConfiguration() {
    TaskConfiguration configuration = new TaskConfiguration();
    configuration.setTypeId(id);
    configuration.setName(name);
    return configuration;
  }

  @Override
  public boolean allowConcurrentRun() {
    return true;
  }
}
