// Stand-in for the host: a field shown in a task or capability form.
package org.sonatype.nexus.formfields;

import static com.google.common.base.Preconditions.checkNotNull;

public abstract class FormField
{
  private final String id;

  private final String label;

  private final String helpText;

  private final boolean required;

  protected FormField(final String id, final String label, final String helpText, final boolean required) {
    this.id = checkNotNull(id);
    this.label = label;
    this.helpText = helpText;
    this.required = required;
  }

  public String getId() {
    return id;
  }

  public String getLabel() {
    return label;
  }

  public String getHelpText() {
    return helpText;
  }

  public boolean isRequired() {
    return required;
  }
}
