// Stand-in for the host: datastore-mode asset records, in memory and rebuilt from the blob headers at start.
package host.datastore;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import host.storage.FileBlobStore;
import host.storage.HostBlobStoreManager;
import host.storage.HostContent;
import host.storage.HostRepository;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.blobstore.api.BlobAttributes;
import org.sonatype.nexus.blobstore.api.BlobId;
import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.common.time.UTC;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.facet.ContentFacetStores;
import org.sonatype.nexus.repository.content.facet.ContentFacetSupport;
import org.sonatype.nexus.repository.content.fluent.FluentAssets;
import org.sonatype.nexus.repository.storage.BlobMetadataStorage;

/**
 * Each repository gets a {@link ContentFacet} over one shared {@link DatastoreAssetStore}. An asset's
 * addedToRepository is its blob's creation time, kept in the blob header {@value #CREATION_TIME_HEADER} (epoch
 * millis, written by {@link #put} when absent), so it is the same after a restart. No asset events are posted: the
 * plug-in listens to none in this mode.
 */
@Named
@Singleton
public class DatastoreHostContent
    extends ComponentSupport
    implements HostContent
{
  public static final String CREATION_TIME_HEADER = "creationTime";

  private final HostBlobStoreManager blobStoreManager;

  private final NodeAccess nodeAccess;

  private final BlobMetadataStorage blobMetadataStorage;

  private final DatastoreAssetStore assetStore = new DatastoreAssetStore();

  private final Map<String, Integer> repositoryIds = new ConcurrentHashMap<>();

  private final AtomicInteger nextRepositoryId = new AtomicInteger();

  private final AtomicLong nextAssetId = new AtomicLong();

  /**
   * @param blobMetadataStorages the bound metadata storage (the plug-in's, when its feature is on) comes first
   */
  @Inject
  public DatastoreHostContent(
      final HostBlobStoreManager blobStoreManager,
      final NodeAccess nodeAccess,
      final List<BlobMetadataStorage> blobMetadataStorages)
  {
    this.blobStoreManager = blobStoreManager;
    this.nodeAccess = nodeAccess;
    this.blobMetadataStorage = (blobStore, blobId, componentAttributes, assetAttributes, checksums) ->
        blobMetadataStorages.stream().findFirst().ifPresent(storage ->
            storage.attach(blobStore, blobId, componentAttributes, assetAttributes, checksums));
  }

  @Override
  public void attach(final HostRepository repository) {
    int repositoryId = nextRepositoryId.incrementAndGet();
    repositoryIds.put(repository.getName(), repositoryId);
    repository.attach(ContentFacet.class, new DatastoreContentFacet(repositoryId));
    Map<String, DatastoreAsset> assets = assetStore.assets(repositoryId);
    FileBlobStore blobStore = blobStoreManager.get(repository.getBlobStoreName());
    if (blobStore == null) {
      log.warn("Repository {} has no blob store {}", repository, repository.getBlobStoreName());
      return;
    }
    try (Stream<BlobId> blobIds = blobStore.getBlobIdStream()) {
      blobIds.forEach(blobId -> {
        BlobAttributes attributes = blobStore.getBlobAttributes(blobId);
        Map<String, String> headers = attributes == null ? Map.of() : attributes.getHeaders();
        String path = headers.get(FileBlobStore.BLOB_NAME_HEADER);
        if (!repository.getName().equals(headers.get(FileBlobStore.REPO_NAME_HEADER)) || path == null) {
          return;
        }
        byte[] bytes = blobStore.getBytes(blobId);
        if (bytes == null) {
          return;
        }
        OffsetDateTime added = creationTime(headers);
        DatastoreAsset existing = assets.get(path);
        if (existing == null || existing.addedToRepository().isBefore(added)) {
          BlobRef blobRef = new BlobRef(nodeAccess.getId(), blobStore.getBlobStoreConfiguration().getName(),
              blobId.asUniqueString());
          assets.put(path, newAsset(existing, path, blobRef, FileBlobStore.sha1(bytes), added, added));
        }
      });
    }
    log.info("Repository {}: {} assets from blob store {}", repository, assets.size(), blobStore);
  }

  /**
   * @return the replaced asset's blob (also when it is the same blob), or null for a new asset
   */
  @Nullable
  @Override
  public BlobRef put(
      final HostRepository repository,
      final String path,
      final BlobRef blobRef)
  {
    DatastoreContentFacet facet = facet(repository);
    FileBlobStore blobStore = blobStoreManager.get(repository.getBlobStoreName());
    BlobAttributes attributes = blobStore.getBlobAttributes(blobRef.getBlobId());
    byte[] bytes = blobStore.getBytes(blobRef.getBlobId());
    if (attributes == null || bytes == null) {
      throw new IllegalArgumentException("No blob " + blobRef + " in " + blobStore);
    }
    if (!attributes.getHeaders().containsKey(CREATION_TIME_HEADER)) {
      attributes.getHeaders().put(CREATION_TIME_HEADER, String.valueOf(System.currentTimeMillis()));
      try {
        attributes.store();
      }
      catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
    Map<String, DatastoreAsset> assets = assetStore.assets(facet.contentRepositoryId());
    synchronized (assets) {
      DatastoreAsset existing = assets.get(path);
      DatastoreAsset asset = newAsset(existing, path, blobRef, FileBlobStore.sha1(bytes),
          creationTime(attributes.getHeaders()), UTC.now());
      facet.blobMetadataStorage().attach(blobStore, blobRef.getBlobId(), null, asset.attributes(), asset.checksums());
      assets.put(path, asset);
      log.debug("Stored {} in {}", asset, repository);
      return existing == null ? null : existing.blobRef();
    }
  }

  @Nullable
  @Override
  public BlobRef find(final HostRepository repository, final String path) {
    DatastoreAsset asset = assetStore.assets(facet(repository).contentRepositoryId()).get(path);
    return asset == null ? null : asset.blobRef();
  }

  @Nullable
  @Override
  public String findPath(final HostRepository repository, final BlobId blobId) {
    return assetStore.assets(facet(repository).contentRepositoryId()).values().stream()
        .filter(asset -> asset.blobRef().getBlobId().equals(blobId)).map(DatastoreAsset::path).findFirst().orElse(null);
  }

  @Nullable
  @Override
  public BlobRef delete(final HostRepository repository, final String path) {
    DatastoreAsset asset = assetStore.assets(facet(repository).contentRepositoryId()).remove(path);
    return asset == null ? null : asset.blobRef();
  }

  @Override
  public void remove(final HostRepository repository) {
    Integer repositoryId = repositoryIds.remove(repository.getName());
    if (repositoryId != null) {
      assetStore.drop(repositoryId);
    }
  }

  private DatastoreContentFacet facet(final HostRepository repository) {
    return (DatastoreContentFacet) repository.facet(ContentFacet.class);
  }

  /**
   * A new asset, or the replacement of an existing one keeping its id and created time.
   */
  private DatastoreAsset newAsset(
      @Nullable final DatastoreAsset existing,
      final String path,
      final BlobRef blobRef,
      final String sha1,
      final OffsetDateTime addedToRepository,
      final OffsetDateTime lastUpdated)
  {
    NestedAttributesMap attributes = new NestedAttributesMap("attributes", new LinkedHashMap<>());
    attributes.child("content").set("last_modified", lastUpdated);
    // Only a sha1 checksum is kept, whereas the host records checksums for several hash algorithms
    // (md5 among them), so asking for any other algorithm finds nothing here.
    return new DatastoreAsset(existing == null ? nextAssetId.incrementAndGet() : existing.id(), path, blobRef,
        Map.of("sha1", sha1), attributes, existing == null ? addedToRepository : existing.created(), addedToRepository);
  }

  private static OffsetDateTime creationTime(final Map<String, String> headers) {
    String millis = headers.get(CREATION_TIME_HEADER);
    return millis == null ? UTC.now() : Instant.ofEpochMilli(Long.parseLong(millis)).atOffset(ZoneOffset.UTC);
  }

  /**
   * The content facet of one repository.
   */
  private class DatastoreContentFacet
      extends ContentFacetSupport
  {
    DatastoreContentFacet(final int contentRepositoryId) {
      super(new ContentFacetStores(assetStore), contentRepositoryId, blobMetadataStorage);
    }

    @Override
    public FluentAssets assets() {
      return assetStore.fluentAssets(contentRepositoryId());
    }
  }
}
