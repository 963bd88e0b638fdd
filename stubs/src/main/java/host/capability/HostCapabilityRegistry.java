// Stand-in for the host: the capability registry, holding the "replication" capability made from its bound descriptor.
package host.capability;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.StreamSupport;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.google.inject.Key;
import com.google.inject.name.Names;
import host.HostConfig;
import org.eclipse.sisu.BeanEntry;
import org.eclipse.sisu.inject.BeanLocator;
import org.sonatype.nexus.capability.CapabilityContext;
import org.sonatype.nexus.capability.CapabilityDescriptorSupport;
import org.sonatype.nexus.capability.CapabilityEvent;
import org.sonatype.nexus.capability.CapabilityReference;
import org.sonatype.nexus.capability.CapabilityRegistry;
import org.sonatype.nexus.capability.CapabilitySupport;
import org.sonatype.nexus.capability.CapabilityType;
import org.sonatype.nexus.capability.Condition;
import org.sonatype.nexus.capability.condition.CapabilityConditions;
import org.sonatype.nexus.capability.condition.Conditions;
import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.sonatype.nexus.capability.CapabilityType.capabilityType;

/**
 * Creates the configured capabilities at start (property {@code host.capability.<type>} = enabled, disabled or
 * absent, applied at the first start; from then on the state kept in {@code <work>/capabilities.json} wins), enables
 * and disables them at run time and passivates the active ones when the host stops.
 */
@Named
@Singleton
@ManagedLifecycle(phase = ManagedLifecycle.Phase.CAPABILITIES)
public class HostCapabilityRegistry
    extends StateGuardLifecycleSupport
    implements CapabilityRegistry
{
  /**
   * The capability types the host knows of.
   */
  static final List<String> TYPES = List.of("replication");

  static final String ENABLED = "enabled";

  static final String DISABLED = "disabled";

  static final String ABSENT = "absent";

  private final HostConfig config;

  private final BeanLocator beanLocator;

  private final EventManager eventManager;

  private final HostNexusConditions nexusConditions;

  private final File stateFile;

  private final ObjectMapper objectMapper = new ObjectMapper();

  private final Map<CapabilityType, Reference> references = new ConcurrentHashMap<>();

  /**
   * Capability configurations are never updated in place here, so a capability is never passivated for an update.
   */
  private final Condition notUpdating = () -> true;

  private final CapabilityConditions capabilityConditions = () -> notUpdating;

  private final Conditions conditions = () -> capabilityConditions;

  @Inject
  public HostCapabilityRegistry(
      final HostConfig config,
      final BeanLocator beanLocator,
      final EventManager eventManager,
      final HostNexusConditions nexusConditions)
  {
    this.config = checkNotNull(config);
    this.beanLocator = checkNotNull(beanLocator);
    this.eventManager = checkNotNull(eventManager);
    this.nexusConditions = checkNotNull(nexusConditions);
    this.stateFile = new File(config.getWorkDirectory(), "capabilities.json");
  }

  @Override
  public Collection<? extends CapabilityReference> getAll() {
    return ImmutableList.copyOf(references.values());
  }

  @Override
  protected void doStart() throws Exception {
    nexusConditions.setActive(true);
    Map<String, String> saved = readState();
    for (String typeId : TYPES) {
      String state = saved.getOrDefault(typeId, config.get("host.capability." + typeId, ABSENT));
      log.info("Capability {}: {}{}", typeId, state,
          saved.containsKey(typeId) ? " (state kept in " + stateFile + ")" : "");
      if (!List.of(ENABLED, DISABLED, ABSENT).contains(state)) {
        throw new IllegalArgumentException(
            "host.capability." + typeId + " must be enabled, disabled or absent: " + state);
      }
      try {
        if (ENABLED.equals(state)) {
          enable(typeId);
        }
        else if (DISABLED.equals(state)) {
          create(typeId);
          writeState(typeId, DISABLED);
        }
      }
      catch (RuntimeException e) {
        log.error("Capability {} could not be set up", typeId, e);
      }
    }
  }

  /**
   * The host is shutting down: passivates the active capabilities while the "active" condition does not hold.
   */
  @Override
  protected void doStop() throws Exception {
    nexusConditions.setActive(false);
    for (Reference reference : references.values()) {
      try {
        passivate(reference);
      }
      catch (RuntimeException e) {
        log.warn("Capability {} failed to passivate", reference.type, e);
      }
    }
  }

  /**
   * Enables the capability, creating it first if absent, and activates it; the state is kept for the next start.
   *
   * @throws IllegalArgumentException when no capability of the type is bound
   */
  public synchronized void enable(final String typeId) {
    Reference reference = Optional.ofNullable(references.get(capabilityType(typeId))).orElseGet(() -> create(typeId));
    writeState(typeId, ENABLED);
    reference.enabled = true;
    if (!reference.active) {
      activate(reference);
    }
  }

  /**
   * Disables the capability and passivates it while the host runs (so the capability cleans up); the state is kept
   * for the next start. Does nothing for an absent capability.
   */
  public synchronized void disable(final String typeId) {
    Reference reference = references.get(capabilityType(typeId));
    if (reference == null) {
      log.info("Capability {} is absent, nothing to disable", typeId);
      return;
    }
    writeState(typeId, DISABLED);
    reference.enabled = false;
    passivate(reference);
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  private Reference create(final String typeId) {
    CapabilityType type = capabilityType(typeId);
    CapabilityDescriptorSupport<?> descriptor = StreamSupport
        .stream(beanLocator.locate(Key.get(CapabilityDescriptorSupport.class)).spliterator(), false)
        .map(entry -> (CapabilityDescriptorSupport<?>) entry.getValue())
        .filter(candidate -> type.equals(candidate.type()))
        .findFirst()
        .orElseThrow(() -> new IllegalArgumentException("No capability descriptor bound for type " + typeId));
    BeanEntry<?, CapabilitySupport> entry = StreamSupport
        .stream(beanLocator.locate(Key.get(CapabilitySupport.class)).spliterator(), false)
        .filter(candidate -> Names.named(typeId).equals(candidate.getKey()))
        .findFirst()
        .orElseThrow(() -> new IllegalArgumentException("No capability bound for type " + typeId));
    CapabilitySupport<?> capability = entry.getProvider().get();
    Reference reference = new Reference(type, capability);
    capability.init(reference, conditions);
    references.put(type, reference);
    log.info("Created capability {} ({})", descriptor.name(), typeId);
    return reference;
  }

  private void activate(final Reference reference) {
    Condition condition = reference.capability.activationCondition();
    if (condition != null && !condition.isSatisfied()) {
      log.info("Capability {} not activated: its activation condition does not hold", reference.type);
      return;
    }
    reference.capability.activate();
    reference.active = true;
    log.info("Capability {} activated", reference.type);
    eventManager.post(new CapabilityEvent.AfterActivated(reference));
  }

  private void passivate(final Reference reference) {
    if (!reference.active) {
      return;
    }
    eventManager.post(new CapabilityEvent.BeforePassivated(reference));
    try {
      reference.capability.passivate();
    }
    finally {
      reference.active = false;
      log.info("Capability {} passivated", reference.type);
    }
  }

  private Map<String, String> readState() throws IOException {
    if (!stateFile.isFile()) {
      return Collections.emptyMap();
    }
    return objectMapper.readValue(stateFile, new TypeReference<Map<String, String>>() { });
  }

  private void writeState(final String typeId, final String state) {
    try {
      Map<String, String> saved = new TreeMap<>(readState());
      saved.put(typeId, state);
      stateFile.getParentFile().mkdirs();
      objectMapper.writerWithDefaultPrettyPrinter().writeValue(stateFile, saved);
    }
    catch (IOException e) {
      throw new IllegalStateException("Cannot write " + stateFile, e);
    }
  }

  /**
   * One capability held by the registry, and its state as the capability sees it.
   */
  private static class Reference
      implements CapabilityReference, CapabilityContext
  {
    private final CapabilityType type;

    private final CapabilitySupport<?> capability;

    private volatile boolean enabled;

    private volatile boolean active;

    Reference(final CapabilityType type, final CapabilitySupport<?> capability) {
      this.type = type;
      this.capability = capability;
    }

    @Override
    public CapabilityContext context() {
      return this;
    }

    @Override
    public CapabilityType type() {
      return type;
    }

    @Override
    public Map<String, String> properties() {
      return Collections.emptyMap();
    }

    @Override
    public boolean isEnabled() {
      return enabled;
    }

    @Override
    public boolean isActive() {
      return active;
    }
  }
}
