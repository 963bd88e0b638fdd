// Stand-in for the host: a field shown in a task or capability form.
package org.sonatype.nexus.formfields;

public abstract class FormField
{
  /**
   * The arguments are dropped here, while the host's field keeps them for the form.
   */
  protected FormField(final String id, final String label, final String helpText, final boolean required) {
  }
}
