// Stand-in for the host: conditions about capabilities.
package org.sonatype.nexus.capability.condition;

import org.sonatype.nexus.capability.Condition;

public interface CapabilityConditions
{
  /**
   * Unsatisfied while the capability's configuration is being updated.
   */
  Condition passivateCapabilityDuringUpdate();
}
