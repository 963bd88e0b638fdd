// Stand-in for the host: asset records of repositories in Orient mode, as documents of the "component" database.
package host.orient;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import com.orientechnologies.orient.core.record.impl.ODocument;
import com.orientechnologies.orient.core.sql.query.OSQLSynchQuery;
import host.storage.FileBlobStore;
import host.storage.HostContent;
import host.storage.HostRepository;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.blobstore.api.BlobId;
import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.AssetCreatedEvent;
import org.sonatype.nexus.repository.storage.AssetDeletedEvent;
import org.sonatype.nexus.repository.storage.AssetUpdatedEvent;
import org.sonatype.nexus.repository.storage.BlobMetadataStorage;
import org.sonatype.nexus.repository.storage.StorageFacet;

import static host.orient.AssetDocuments.ASSET;
import static host.orient.AssetDocuments.P_ATTRIBUTES;
import static host.orient.AssetDocuments.P_BLOB_REF;
import static host.orient.AssetDocuments.P_BUCKET;
import static host.orient.AssetDocuments.P_COMPONENT;
import static host.orient.AssetDocuments.P_NAME;

/**
 * An asset's attributes are {@code content.last_modified} and {@code checksum.sha1}; they are attached to its blob
 * through the bound {@link BlobMetadataStorage} when it is stored. Events are posted after the commit, on the
 * calling thread.
 */
@Named
@Singleton
public class OrientHostContent
    extends ComponentSupport
    implements HostContent
{
  private final OrientDatabases databases;

  private final EventManager eventManager;

  private final BlobStoreManager blobStoreManager;

  private final List<BlobMetadataStorage> blobMetadataStorages;

  /**
   * @param blobMetadataStorages the bound metadata storages, highest priority first; the first one is used
   */
  @Inject
  public OrientHostContent(
      final OrientDatabases databases,
      final EventManager eventManager,
      final BlobStoreManager blobStoreManager,
      final List<BlobMetadataStorage> blobMetadataStorages)
  {
    this.databases = databases;
    this.eventManager = eventManager;
    this.blobStoreManager = blobStoreManager;
    this.blobMetadataStorages = blobMetadataStorages;
  }

  @Override
  public void attach(final HostRepository repository) {
    repository.attach(StorageFacet.class, () -> () -> new OrientStorageTx(this, repository.getName()));
  }

  HostDatabaseInstance database() {
    return databases.getComponent();
  }

  @Nullable
  @Override
  public BlobRef put(
      final HostRepository repository,
      final String path,
      final BlobRef blobRef)
  {
    Map<String, Object> checksum = new LinkedHashMap<>();
    String sha1 = sha1(blobStoreManager.get(repository.getBlobStoreName()), blobRef.getBlobId());
    if (sha1 != null) {
      checksum.put("sha1", sha1);
    }
    Stored stored = database().inTx(db -> {
      ODocument bucket = AssetDocuments.bucket(db, repository.getName());
      ODocument document = AssetDocuments.findAsset(db, bucket, path);
      BlobRef replaced = null;
      Date now = new Date();
      if (document == null) {
        document = db.newInstance(ASSET);
        document.field(P_BUCKET, bucket);
        document.field(P_COMPONENT, (Object) null);
        document.field(P_NAME, path);
      }
      else {
        replaced = AssetDocuments.blobRef(document);
      }
      Map<String, Object> attributes = new LinkedHashMap<>();
      Map<String, Object> content = new LinkedHashMap<>();
      content.put("last_modified", now);
      attributes.put("content", content);
      attributes.put("checksum", checksum);
      document.field(P_BLOB_REF, blobRef.toString());
      document.field(P_ATTRIBUTES, attributes);
      document.save();
      attachMetadata(document, blobRef.getBlobId());
      return new Stored(AssetDocuments.readAsset(document), replaced);
    });
    eventManager.post(stored.replaced() == null
        ? new AssetCreatedEvent(repository.getName(), stored.asset())
        : new AssetUpdatedEvent(repository.getName(), stored.asset()));
    return stored.replaced();
  }

  private record Stored(Asset asset, @Nullable BlobRef replaced)
  {
  }

  @Nullable
  @Override
  public BlobRef find(final HostRepository repository, final String path) {
    return database().withSession(db -> {
      ODocument bucket = AssetDocuments.findBucket(db, repository.getName());
      ODocument asset = bucket == null ? null : AssetDocuments.findAsset(db, bucket, path);
      return asset == null ? null : AssetDocuments.blobRef(asset);
    });
  }

  @Nullable
  @Override
  public String findPath(final HostRepository repository, final BlobId blobId) {
    return database().withSession(db -> {
      ODocument bucket = AssetDocuments.findBucket(db, repository.getName());
      if (bucket == null) {
        return null;
      }
      List<ODocument> candidates = db.query(
          new OSQLSynchQuery<ODocument>("SELECT FROM " + ASSET + " WHERE " + P_BUCKET + " = ? AND " + P_BLOB_REF
              + " LIKE ?"), bucket.getIdentity(), "%" + blobId.asUniqueString());
      return candidates.stream().filter(asset -> blobId.equals(AssetDocuments.blobRef(asset).getBlobId()))
          .map(asset -> (String) asset.field(P_NAME)).findFirst().orElse(null);
    });
  }

  @Nullable
  @Override
  public BlobRef delete(final HostRepository repository, final String path) {
    Asset deleted = database().inTx(db -> {
      ODocument bucket = AssetDocuments.findBucket(db, repository.getName());
      ODocument document = bucket == null ? null : AssetDocuments.findAsset(db, bucket, path);
      if (document == null) {
        return null;
      }
      Asset asset = AssetDocuments.readAsset(document);
      document.delete();
      return asset;
    });
    if (deleted == null) {
      return null;
    }
    eventManager.post(new AssetDeletedEvent(repository.getName(), deleted));
    return deleted.blobRef();
  }

  @Override
  public void remove(final HostRepository repository) {
    database().inTx(db -> {
      ODocument bucket = AssetDocuments.findBucket(db, repository.getName());
      if (bucket != null) {
        List<ODocument> assets = db.query(
            new OSQLSynchQuery<ODocument>("SELECT FROM " + ASSET + " WHERE " + P_BUCKET + " = ?"),
            bucket.getIdentity());
        assets.forEach(ODocument::delete);
        bucket.delete();
      }
      return null;
    });
  }

  /**
   * Attaches the asset document's attributes and checksums to the blob, in the blob store its blob ref names.
   */
  @SuppressWarnings("unchecked")
  void attachMetadata(final ODocument asset, final BlobId blobId) {
    String blobStoreName = AssetDocuments.blobStoreName(asset);
    BlobStore blobStore = blobStoreName == null ? null : blobStoreManager.get(blobStoreName);
    if (blobStore == null || blobMetadataStorages.isEmpty()) {
      log.debug("Not attaching metadata of {} to blob {}", asset.field(P_NAME), blobId);
      return;
    }
    NestedAttributesMap attributes = new NestedAttributesMap(P_ATTRIBUTES, AssetDocuments.attributes(asset));
    Map<String, String> checksums = (Map<String, String>) attributes.get("checksum");
    blobMetadataStorages.get(0).attach(blobStore, blobId, null, attributes, checksums);
  }

  @Nullable
  private static String sha1(@Nullable final BlobStore blobStore, final BlobId blobId) {
    byte[] bytes = blobStore instanceof FileBlobStore ? ((FileBlobStore) blobStore).getBytes(blobId) : null;
    return bytes == null ? null : FileBlobStore.sha1(bytes);
  }
}
