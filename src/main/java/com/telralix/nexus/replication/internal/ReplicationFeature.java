/*
 * Defines a licensable replication feature that registers itself under the professional feature
 * when injected and reports its id and localized texts.
 */
package com.telralix.nexus.replication.internal;

import com.telralix.nexus.licensing.ext.AbstractNexusFeature;
import com.telralix.nexus.licensing.ext.NexusProfessionalFeature;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.goodies.i18n.I18N;
import org.sonatype.goodies.i18n.MessageBundle;

@Named(ReplicationFeature.ID)
public class ReplicationFeature extends AbstractNexusFeature
{
  public static final String ID = "replication";

  @Inject
  public ReplicationFeature(final NexusProfessionalFeature nexusProfessionalFeature) {
    // Registering in the constructor adds the feature to the professional feature as soon as the
    // injector creates it, with no separate setup call.
    nexusProfessionalFeature.registerSubFeature(this);
  }

  public String getId() {
    return ID;
  }

  public String getName() {
    return NAME;
  }

  public String getDescription() {
    return DESCRIPTION;
  }

  @Override
  public String getShortName() {
    return SHORT_NAME;
  }

  /**
   * Must stay above the three constants below, because static fields initialize in textual order;
   * declared later, it would still be null when they call it.
   */
  private static final Messages messages = I18N.create(Messages.class);

  public static final String DESCRIPTION = messages.description();

  public static final String NAME = messages.name();

  public static final String SHORT_NAME = messages.shortName();

  private interface Messages
      extends MessageBundle
  {
    @DefaultMessage("Pro Replication Feature")
    String description();

    @DefaultMessage("Pro Replication")
    String name();

    @DefaultMessage("Pro Replication")
    String shortName();
  }
}
