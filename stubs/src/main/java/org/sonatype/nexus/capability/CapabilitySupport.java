// Stand-in for the host: base class of a capability; the registry calls init, activate and passivate.
package org.sonatype.nexus.capability;

import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.capability.condition.Conditions;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

public abstract class CapabilitySupport<C extends CapabilityConfigurationSupport>
{
  protected final Logger log = LoggerFactory.getLogger(getClass());

  private CapabilityContext context;

  private Conditions conditions;

  private C config;

  /**
   * Called once by the registry before any other call.
   */
  public void init(final CapabilityContext context, final Conditions conditions) {
    this.context = checkNotNull(context);
    this.conditions = checkNotNull(conditions);
  }

  protected CapabilityContext context() {
    checkState(context != null, "Capability not initialised");
    return context;
  }

  protected Conditions conditions() {
    checkState(conditions != null, "Capability not initialised");
    return conditions;
  }

  protected abstract C createConfig(Map<String, String> properties);

  /**
   * The condition that must hold for the capability to be active; null means none.
   */
  @Nullable
  public Condition activationCondition() {
    return null;
  }

  public void activate() {
    config = createConfig(context().properties());
    onActivate(config);
  }

  public void passivate() {
    onPassivate(config != null ? config : createConfig(context().properties()));
  }

  @Nullable
  public String description() {
    return renderDescription();
  }

  protected void onActivate(final C config) {
    // nothing by default
  }

  protected void onPassivate(final C config) {
    // nothing by default
  }

  @Nullable
  protected String renderDescription() {
    return null;
  }
}
