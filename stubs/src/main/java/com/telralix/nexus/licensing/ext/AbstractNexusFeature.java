// Stand-in for the licensing module: a named feature; records registrations only, checks no licence.
package com.telralix.nexus.licensing.ext;

public abstract class AbstractNexusFeature
{
  public abstract String getId();

  public abstract String getName();

  public abstract String getShortName();

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{id=" + getId() + "}";
  }
}
