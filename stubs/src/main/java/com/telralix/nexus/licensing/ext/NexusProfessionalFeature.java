// Stand-in for the licensing module: the paid edition's feature; records sub-features, makes no key and checks no licence.
package com.telralix.nexus.licensing.ext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Named;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkNotNull;

@Named
@Singleton
public class NexusProfessionalFeature
    extends AbstractNexusFeature
{
  public static final String ID = "professional";

  private static final Logger log = LoggerFactory.getLogger(NexusProfessionalFeature.class);

  private final List<AbstractNexusFeature> subFeatures = new CopyOnWriteArrayList<>();

  public void registerSubFeature(final AbstractNexusFeature feature) {
    subFeatures.add(checkNotNull(feature));
    log.info("Registered sub-feature {} ({}, {})", feature.getId(), feature.getName(), feature.getShortName());
  }

  public List<AbstractNexusFeature> getSubFeatures() {
    return List.copyOf(subFeatures);
  }

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public String getName() {
    return "Professional";
  }

  @Override
  public String getShortName() {
    return "Professional";
  }
}
