// Stand-in for the host: the repositories, from the host properties and <work>/repositories.json.
package host.storage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.repository.group.deploy.GroupWriteFacet;
import host.HostConfig;
import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.manager.RepositoryCreatedEvent;
import org.sonatype.nexus.repository.manager.RepositoryDeletedEvent;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.manager.RepositoryUpdatedEvent;
import org.sonatype.nexus.repository.view.ViewFacet;

import static org.sonatype.nexus.common.app.ManagedLifecycle.Phase.UPGRADE;

/**
 * Repositories named by {@code host.repositories}, each from {@code host.repository.<name>.recipe}, {@code .blobStore},
 * {@code .remoteUrl} and {@code .attributes} (JSON sections); after the first start {@code <work>/repositories.json}
 * holds them. Each repository gets the storage mode's facets, a {@link ViewFacet} and, as a group, a
 * {@link GroupWriteFacet} naming its {@code group.writableMember}.
 */
@Named
@Singleton
@ManagedLifecycle(phase = UPGRADE)
public class HostRepositoryManager
    extends StateGuardLifecycleSupport
    implements RepositoryManager
{
  private static final TypeReference<Map<String, Map<String, Object>>> SECTIONS =
      new TypeReference<Map<String, Map<String, Object>>>() { };

  private final HostConfig config;

  private final EventManager eventManager;

  private final HostContent content;

  private final Provider<HostRepositoryView> view;

  private final ObjectMapper objectMapper = new ObjectMapper();

  private final Map<String, HostRepository> repositories = new ConcurrentSkipListMap<>();

  @Inject
  public HostRepositoryManager(
      final HostConfig config,
      final EventManager eventManager,
      final HostContent content,
      final Provider<HostRepositoryView> view)
  {
    this.config = config;
    this.eventManager = eventManager;
    this.content = content;
    this.view = view;
  }

  @Override
  protected synchronized void doStart() throws Exception {
    File file = getStoreFile();
    List<Configuration> configurations = new ArrayList<>();
    if (file.isFile()) {
      configurations.addAll(List.of(objectMapper.readValue(file, Configuration[].class)));
    }
    else {
      for (String name : config.getList("host.repositories")) {
        String prefix = "host.repository." + name + ".";
        String attributes = config.get(prefix + "attributes", "");
        configurations.add(newConfiguration(name, config.get(prefix + "recipe", ""),
            config.get(prefix + "blobStore", "default"), config.get(prefix + "remoteUrl", ""),
            attributes.isEmpty() ? null : objectMapper.readValue(attributes, SECTIONS)));
      }
    }
    for (Configuration configuration : configurations) {
      repositories.put(configuration.getRepositoryName(), newRepository(configuration));
      log.info("Loaded repository {} ({})", configuration.getRepositoryName(), configuration.getRecipeName());
    }
    save();
  }

  /**
   * A configuration with the storage section (blob store; write policy ALLOW for a hosted repository), the proxy
   * remote URL if given, and the further attribute sections merged in.
   *
   * @param recipe "<format>-<hosted|proxy|group>"
   */
  public static Configuration newConfiguration(
      final String name,
      final String recipe,
      final String blobStoreName,
      @Nullable final String remoteUrl,
      @Nullable final Map<String, Map<String, Object>> attributes)
  {
    if (name == null || name.isEmpty() || recipe == null || !recipe.matches(".+-(hosted|proxy|group)")) {
      throw new IllegalArgumentException("Repository needs a name and a recipe <format>-<hosted|proxy|group>: " + name
          + " " + recipe);
    }
    Configuration configuration = new Configuration();
    configuration.setRepositoryName(name);
    configuration.setRecipeName(recipe);
    configuration.attributes("storage").set("blobStoreName", blobStoreName);
    if (recipe.endsWith("-hosted")) {
      configuration.attributes("storage").set("writePolicy", "ALLOW");
    }
    if (remoteUrl != null && !remoteUrl.isEmpty()) {
      configuration.attributes("proxy").set("remoteUrl", remoteUrl);
    }
    if (attributes != null) {
      attributes.forEach((section, values) -> configuration.attributes(section).getBackingMap().putAll(values));
    }
    return configuration;
  }

  private HostRepository newRepository(final Configuration configuration) {
    HostRepository repository = new HostRepository(configuration);
    content.attach(repository);
    repository.attach(ViewFacet.class, request -> view.get().dispatch(repository, request));
    if ("group".equals(repository.getType().getValue())) {
      repository.attach(GroupWriteFacet.class, () -> {
        Object member = repository.getConfiguration().attributes("group").get("writableMember");
        return member == null ? null : get(member.toString());
      });
    }
    return repository;
  }

  @Override
  public Iterable<Repository> browse() {
    return new ArrayList<>(repositories.values());
  }

  @Override
  public Iterable<Repository> browseForBlobStore(final String blobStoreName) {
    return repositories.values().stream().filter(repository -> blobStoreName.equals(repository.getBlobStoreName()))
        .collect(Collectors.toList());
  }

  @Nullable
  @Override
  public HostRepository get(final String name) {
    return repositories.get(name);
  }

  /**
   * Keeps a copy of the configuration as the repository's (persisted) and posts {@link RepositoryUpdatedEvent}.
   */
  @Override
  public Repository update(final Configuration configuration) throws Exception {
    HostRepository repository;
    synchronized (this) {
      repository = repositories.get(configuration.getRepositoryName());
      if (repository == null) {
        throw new IllegalArgumentException("No repository " + configuration.getRepositoryName());
      }
      // Only the configuration object is swapped, and the facets and format type fixed at creation
      // stay, whereas Nexus stops the repository, updates its facets and starts it again. A
      // group's writable member still follows updates, because that facet reads the current
      // configuration on each call.
      repository.setConfiguration(configuration.copy());
      save();
    }
    eventManager.post(new RepositoryUpdatedEvent(repository));
    return repository;
  }

  public HostRepository create(final Configuration configuration) throws IOException {
    HostRepository repository;
    synchronized (this) {
      if (repositories.containsKey(configuration.getRepositoryName())) {
        throw new IllegalArgumentException("Repository " + configuration.getRepositoryName() + " exists");
      }
      repository = newRepository(configuration);
      repositories.put(repository.getName(), repository);
      save();
    }
    eventManager.post(new RepositoryCreatedEvent(repository));
    return repository;
  }

  /**
   * Removes the repository and its assets (not their blobs).
   *
   * @return the removed repository, or null when there was none
   */
  @Nullable
  public HostRepository delete(final String name) throws IOException {
    HostRepository repository;
    synchronized (this) {
      repository = repositories.remove(name);
      if (repository == null) {
        return null;
      }
      content.remove(repository);
      save();
    }
    eventManager.post(new RepositoryDeletedEvent(repository));
    return repository;
  }

  /**
   * The configurations are persisted as one JSON array, rewritten in full on each change, rather
   * than in the configuration database Nexus keeps them in.
   */
  private synchronized void save() throws IOException {
    File file = getStoreFile();
    file.getParentFile().mkdirs();
    File temp = new File(file.getPath() + ".tmp");
    objectMapper.writerWithDefaultPrettyPrinter().writeValue(temp,
        repositories.values().stream().map(HostRepository::getConfiguration).toArray());
    Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
  }

  private File getStoreFile() {
    return new File(config.getWorkDirectory(), "repositories.json");
  }
}
