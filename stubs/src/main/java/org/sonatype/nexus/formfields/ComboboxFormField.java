// Stand-in for the host: a form field whose choices come from a store API.
package org.sonatype.nexus.formfields;

public class ComboboxFormField
    extends FormField
{
  public ComboboxFormField(final String id, final String label, final String helpText, final boolean required) {
    super(id, label, helpText, required);
  }

  /**
   * Both builders ignore their argument here, while the host's field stores it for the form.
   */
  public ComboboxFormField withStoreApi(final String storeApi) {
    return this;
  }

  public ComboboxFormField withIdMapping(final String idMapping) {
    return this;
  }
}
