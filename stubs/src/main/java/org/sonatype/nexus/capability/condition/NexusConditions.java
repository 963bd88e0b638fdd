// Stand-in for the host: conditions about the host itself.
package org.sonatype.nexus.capability.condition;

import org.sonatype.nexus.capability.Condition;

public interface NexusConditions
{
  /**
   * Satisfied while the host runs, not during shutdown.
   */
  Condition active();
}
