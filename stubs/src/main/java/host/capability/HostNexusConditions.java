// Stand-in for the host: conditions about the host itself; "active" holds while the host runs, not during shutdown.
package host.capability;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.capability.Condition;
import org.sonatype.nexus.capability.condition.NexusConditions;

@Named
@Singleton
public class HostNexusConditions
    implements NexusConditions
{
  private volatile boolean active;

  private final Condition activeCondition = () -> active;

  @Override
  public Condition active() {
    return activeCondition;
  }

  /**
   * Set by the capability registry: true when it starts, false when the host begins to stop it.
   */
  void setActive(final boolean active) {
    this.active = active;
  }
}
