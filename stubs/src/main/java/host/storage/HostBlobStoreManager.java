// Stand-in for the host: the blob stores, from the host properties and <work>/blobstores.json.
package host.storage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import com.fasterxml.jackson.databind.ObjectMapper;
import host.HostConfig;
import org.sonatype.nexus.blobstore.BlobIdLocationResolver;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreConfiguration;
import org.sonatype.nexus.blobstore.api.BlobStoreLocator;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.blobstore.api.RepositoryDoesNotExistException;
import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.replication.ReplicationBlobStoreStatusManager;

import static org.sonatype.nexus.common.app.ManagedLifecycle.Phase.STORAGE;

/**
 * Blob stores named by {@code host.blobstores}, each of type {@code host.blobstore.<name>.type} (File or Group, both
 * kept as files under {@code <work>/blobs/<name>}). A stored configuration wins over the properties.
 */
@Named
@Singleton
@ManagedLifecycle(phase = STORAGE)
public class HostBlobStoreManager
    extends StateGuardLifecycleSupport
    implements BlobStoreManager, BlobStoreLocator
{
  private final HostConfig config;

  private final BlobIdLocationResolver locationResolver;

  private final List<ReplicationBlobStoreStatusManager> statusManagers;

  private final Provider<RepositoryManager> repositoryManager;

  private final ObjectMapper objectMapper = new ObjectMapper();

  private final Map<String, FileBlobStore> blobStores = new LinkedHashMap<>();

  /**
   * @param statusManagers the bound status manager, looked up when a blob store is created
   */
  @Inject
  public HostBlobStoreManager(
      final HostConfig config,
      final BlobIdLocationResolver locationResolver,
      final List<ReplicationBlobStoreStatusManager> statusManagers,
      final Provider<RepositoryManager> repositoryManager)
  {
    this.config = config;
    this.locationResolver = locationResolver;
    this.statusManagers = statusManagers;
    this.repositoryManager = repositoryManager;
  }

  @Override
  protected synchronized void doStart() throws Exception {
    boolean changed = false;
    File file = getStoreFile();
    if (file.isFile()) {
      for (BlobStoreConfiguration configuration : objectMapper.readValue(file, BlobStoreConfiguration[].class)) {
        add(configuration);
      }
    }
    for (String name : config.getList("host.blobstores")) {
      if (!blobStores.containsKey(name)) {
        BlobStoreConfiguration configuration = new BlobStoreConfiguration();
        configuration.setName(name);
        configuration.setType(config.get("host.blobstore." + name + ".type", "File"));
        statusManagers.stream().findFirst().ifPresent(manager -> manager.initializeReplicationStatus(configuration));
        add(configuration);
        log.info("Created blob store {} ({})", name, configuration.getType());
        changed = true;
      }
    }
    if (changed) {
      save();
    }
  }

  private void add(final BlobStoreConfiguration configuration) {
    Path root = new File(config.getWorkDirectory(), "blobs/" + configuration.getName()).toPath();
    blobStores.put(configuration.getName(), new FileBlobStore(configuration, root, locationResolver));
  }

  @Nullable
  @Override
  public synchronized FileBlobStore get(final String name) {
    return blobStores.get(name);
  }

  @Override
  public synchronized BlobStore update(final BlobStoreConfiguration configuration) throws Exception {
    FileBlobStore blobStore = blobStores.get(configuration.getName());
    if (blobStore == null) {
      throw new IllegalArgumentException("No blob store " + configuration.getName());
    }
    blobStore.setBlobStoreConfiguration(configuration);
    save();
    return blobStore;
  }

  @Override
  public BlobStore getBlobStore(final String repositoryName) {
    Repository repository = repositoryManager.get().get(repositoryName);
    if (repository == null) {
      throw new RepositoryDoesNotExistException(repositoryName);
    }
    return get((String) repository.getConfiguration().attributes("storage").get("blobStoreName"));
  }

  private void save() throws IOException {
    File file = getStoreFile();
    file.getParentFile().mkdirs();
    File temp = new File(file.getPath() + ".tmp");
    objectMapper.writerWithDefaultPrettyPrinter().writeValue(temp,
        blobStores.values().stream().map(FileBlobStore::getBlobStoreConfiguration).toArray());
    Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
  }

  private File getStoreFile() {
    return new File(config.getWorkDirectory(), "blobstores.json");
  }
}
