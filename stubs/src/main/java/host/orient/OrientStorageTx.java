// Stand-in for the host: a transaction on one repository's assets in the "component" Orient database.
package host.orient;

import java.util.List;

import javax.annotation.Nullable;

import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.record.impl.ODocument;
import com.orientechnologies.orient.core.sql.query.OSQLSynchQuery;
import org.sonatype.nexus.blobstore.api.BlobId;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.StorageTx;

import static com.google.common.base.Preconditions.checkState;
import static host.orient.AssetDocuments.ASSET;
import static host.orient.AssetDocuments.P_BUCKET;
import static org.sonatype.nexus.orient.entity.AttachedEntityHelper.id;

/**
 * Holds one session from {@link #begin()} to {@link #close()}; each call makes it active on the calling thread.
 */
public class OrientStorageTx
    implements StorageTx
{
  private final OrientHostContent content;

  private final String repositoryName;

  private ODatabaseDocumentTx db;

  OrientStorageTx(final OrientHostContent content, final String repositoryName) {
    this.content = content;
    this.repositoryName = repositoryName;
  }

  private ODatabaseDocumentTx db() {
    if (db == null) {
      db = content.database().connect();
    }
    db.activateOnCurrentThread();
    return db;
  }

  @Override
  public void begin() {
    checkState(!db().getTransaction().isActive(), "Transaction already begun");
    db.begin();
  }

  @Override
  public void commit() {
    db().commit();
  }

  @Override
  public void close() {
    if (db != null) {
      db.activateOnCurrentThread();
      if (db.getTransaction().isActive()) {
        db.rollback();
      }
      db.close();
      db = null;
    }
  }

  /**
   * @param propertyName a property of the asset document, e.g. {@code blob_ref} (its string form)
   */
  @Nullable
  @Override
  public Asset findAssetWithProperty(final String propertyName, final Object propertyValue) {
    ODocument bucket = AssetDocuments.findBucket(db(), repositoryName);
    if (bucket == null) {
      return null;
    }
    List<ODocument> assets = db.query(new OSQLSynchQuery<ODocument>(
            "SELECT FROM " + ASSET + " WHERE " + P_BUCKET + " = ? AND " + propertyName + " = ? LIMIT 1"),
        bucket.getIdentity(), propertyValue);
    return assets.isEmpty() ? null : AssetDocuments.readAsset(assets.get(0));
  }

  @Override
  public void attachAssetMetadata(final Asset asset, final BlobId blobId) {
    ODocument document = db().load(id(asset));
    checkState(document != null, "Asset not found: %s", asset);
    content.attachMetadata(document, blobId);
  }
}
