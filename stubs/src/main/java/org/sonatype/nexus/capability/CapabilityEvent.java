// Stand-in for the host: events posted when a capability changes state.
package org.sonatype.nexus.capability;

import static com.google.common.base.Preconditions.checkNotNull;

public abstract class CapabilityEvent
{
  private final CapabilityReference reference;

  protected CapabilityEvent(final CapabilityReference reference) {
    this.reference = checkNotNull(reference);
  }

  public CapabilityReference getReference() {
    return reference;
  }

  /**
   * Posted after a capability was activated.
   */
  public static class AfterActivated
      extends CapabilityEvent
  {
    public AfterActivated(final CapabilityReference reference) {
      super(reference);
    }
  }

  /**
   * Posted before a capability is passivated.
   */
  public static class BeforePassivated
      extends CapabilityEvent
  {
    public BeforePassivated(final CapabilityReference reference) {
      super(reference);
    }
  }
}
