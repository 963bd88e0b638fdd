// Stand-in for the host: the registry's view of one capability's state.
package org.sonatype.nexus.capability;

import java.util.Map;

public interface CapabilityContext
{
  CapabilityType type();

  Map<String, String> properties();

  boolean isEnabled();

  boolean isActive();
}
