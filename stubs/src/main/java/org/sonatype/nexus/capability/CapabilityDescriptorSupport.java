// Stand-in for the host: base class describing a capability type to the registry.
package org.sonatype.nexus.capability;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.annotation.Nullable;

import org.sonatype.nexus.formfields.FormField;

public abstract class CapabilityDescriptorSupport<C extends CapabilityConfigurationSupport>
{
  public abstract CapabilityType type();

  public abstract String name();

  public abstract List<FormField> formFields();

  /**
   * Both flag setters are empty here, while the host's descriptor stores the flags.
   */
  public void setExposed(final boolean exposed) {
  }

  public void setHidden(final boolean hidden) {
  }

  @Nullable
  public String about() {
    return renderAbout();
  }

  @Nullable
  protected String renderAbout() {
    return null;
  }

  /**
   * Returns the text of the named resource next to the descriptor class (no template engine).
   */
  protected String render(final String templateName) {
    try (InputStream in = getClass().getResourceAsStream(templateName)) {
      if (in == null) {
        throw new IllegalArgumentException("Missing template " + templateName);
      }
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Nullable
  public String getDisableWarningMessage() {
    return null;
  }

  @Nullable
  public String getDeleteWarningMessage() {
    return null;
  }
}
