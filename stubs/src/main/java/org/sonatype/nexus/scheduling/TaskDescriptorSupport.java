// Stand-in for the host: base class of a task descriptor.
package org.sonatype.nexus.scheduling;

import java.util.Arrays;
import java.util.List;

import org.sonatype.nexus.formfields.FormField;

import static com.google.common.base.Preconditions.checkNotNull;

public abstract class TaskDescriptorSupport
    implements TaskDescriptor
{
  private final String id;

  private final Class<? extends TaskSupport> type;

  private final String name;

  private final boolean visible;

  private final boolean exposed;

  private final boolean requestRecovery;

  private final List<FormField> formFields;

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
    this.visible = visible;
    this.exposed = exposed;
    this.requestRecovery = requestRecovery;
    this.formFields = Arrays.asList(formFields);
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
  public List<FormField> getFormFields() {
    return formFields;
  }

  public boolean isVisible() {
    return visible;
  }

  public boolean isExposed() {
    return exposed;
  }

  public boolean isRequestRecovery() {
    return requestRecovery;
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
