// Stand-in for the host: a form field for choosing a repository by name.
package org.sonatype.nexus.formfields;

public class RepositoryCombobox
    extends ComboboxFormField
{
  public RepositoryCombobox(final String id, final String label, final String helpText, final boolean required) {
    super(id, label, helpText, required);
  }
}
