// Stand-in for the host: the Orient bucket and asset documents of the "component" database.
package host.orient;

import java.util.Map;

import javax.annotation.Nullable;

import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.db.record.OIdentifiable;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.index.OCompositeKey;
import com.orientechnologies.orient.core.metadata.schema.OClass;
import com.orientechnologies.orient.core.metadata.schema.OClass.INDEX_TYPE;
import com.orientechnologies.orient.core.metadata.schema.OSchema;
import com.orientechnologies.orient.core.metadata.schema.OType;
import com.orientechnologies.orient.core.record.impl.ODocument;
import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.common.entity.EntityId;
import org.sonatype.nexus.orient.OIndexNameBuilder;
import org.sonatype.nexus.orient.entity.AttachedEntityMetadata;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.AssetEntityAdapter;
import org.sonatype.nexus.repository.storage.Bucket;

/**
 * A bucket per repository ({@code repository_name}); an asset links its bucket and (always null here) component,
 * and keeps its name, blob ref string, size, content type, times and nested attributes map.
 */
final class AssetDocuments
{
  static final String BUCKET = "bucket";

  static final String ASSET = "asset";

  static final String P_REPOSITORY_NAME = "repository_name";

  static final String P_BUCKET = "bucket";

  static final String P_COMPONENT = "component";

  static final String P_NAME = "name";

  static final String P_BLOB_REF = "blob_ref";

  static final String P_ATTRIBUTES = "attributes";

  static final String I_REPOSITORY_NAME = new OIndexNameBuilder().type(BUCKET).property(P_REPOSITORY_NAME).build();

  private AssetDocuments() {
  }

  /**
   * Creates the classes and indexes unless they exist; the asset index keeps null components.
   */
  static void register(final ODatabaseDocumentTx db) {
    OSchema schema = db.getMetadata().getSchema();
    if (!schema.existsClass(BUCKET)) {
      OClass bucket = schema.createClass(BUCKET);
      bucket.createProperty(P_REPOSITORY_NAME, OType.STRING).setMandatory(true).setNotNull(true);
      bucket.createProperty(P_ATTRIBUTES, OType.EMBEDDEDMAP);
      bucket.createIndex(I_REPOSITORY_NAME, INDEX_TYPE.UNIQUE, P_REPOSITORY_NAME);
    }
    if (!schema.existsClass(ASSET)) {
      OClass asset = schema.createClass(ASSET);
      asset.createProperty(P_BUCKET, OType.LINK, schema.getClass(BUCKET)).setMandatory(true).setNotNull(true);
      asset.createProperty(P_COMPONENT, OType.LINK);
      asset.createProperty(P_NAME, OType.STRING).setMandatory(true).setNotNull(true);
      asset.createProperty(P_BLOB_REF, OType.STRING);
      asset.createProperty(P_ATTRIBUTES, OType.EMBEDDEDMAP);
      asset.createIndex(AssetEntityAdapter.I_BUCKET_COMPONENT_NAME, INDEX_TYPE.UNIQUE.name(), null,
          new ODocument().field("ignoreNullValues", false), new String[]{P_BUCKET, P_COMPONENT, P_NAME});
    }
  }

  @Nullable
  static ODocument findBucket(final ODatabaseDocumentTx db, final String repositoryName) {
    return load(db, db.getMetadata().getIndexManager().getIndex(I_REPOSITORY_NAME).get(repositoryName));
  }

  /**
   * The repository's bucket, created (and saved) when missing.
   */
  static ODocument bucket(final ODatabaseDocumentTx db, final String repositoryName) {
    ODocument bucket = findBucket(db, repositoryName);
    if (bucket == null) {
      bucket = db.newInstance(BUCKET);
      bucket.field(P_REPOSITORY_NAME, repositoryName);
      bucket.save();
    }
    return bucket;
  }

  @Nullable
  static ODocument findAsset(final ODatabaseDocumentTx db, final ODocument bucket, final String name) {
    Object id = db.getMetadata().getIndexManager().getIndex(AssetEntityAdapter.I_BUCKET_COMPONENT_NAME)
        .get(new OCompositeKey(bucket.getIdentity(), null, name));
    return load(db, id);
  }

  @Nullable
  static ODocument load(final ODatabaseDocumentTx db, @Nullable final Object id) {
    return id instanceof OIdentifiable ? db.load(((OIdentifiable) id).getIdentity()) : null;
  }

  static Asset readAsset(final ODocument document) {
    // Only the name and blob ref are read, plus the document as entity metadata, unlike the host's
    // asset adapter, which also reads the other stored fields such as size, content type, times
    // and attributes; those stay unset on the returned asset.
    Asset asset = new Asset().name(document.field(P_NAME, OType.STRING)).blobRef(blobRef(document));
    asset.setEntityMetadata(new AttachedEntityMetadata(document));
    return asset;
  }

  static Bucket readBucket(final ODocument document) {
    // The bucket gets only its entity metadata; the host's bucket adapter also reads the
    // repository name and attributes, which stay unset here.
    Bucket bucket = new Bucket();
    bucket.setEntityMetadata(new AttachedEntityMetadata(document));
    return bucket;
  }

  @Nullable
  static BlobRef blobRef(final ODocument asset) {
    String value = asset.field(P_BLOB_REF, OType.STRING);
    return value == null ? null : parseBlobRef(value);
  }

  /**
   * The blob store name of the asset's blob ref, or null.
   */
  @Nullable
  static String blobStoreName(final ODocument asset) {
    String value = asset.field(P_BLOB_REF, OType.STRING);
    return value == null ? null : value.substring(0, value.indexOf('@'));
  }

  /**
   * Reverses {@link BlobRef#toString()}: {@code store@node:blob}.
   */
  static BlobRef parseBlobRef(final String value) {
    int at = value.indexOf('@');
    int colon = value.indexOf(':', at + 1);
    String node = value.substring(at + 1, colon);
    return new BlobRef("null".equals(node) ? null : node, value.substring(0, at), value.substring(colon + 1));
  }

  @SuppressWarnings("unchecked")
  static Map<String, Object> attributes(final ODocument asset) {
    return asset.field(P_ATTRIBUTES, OType.EMBEDDEDMAP);
  }

  static EntityId entityId(final ORID id) {
    String value = id.toString();
    return new EntityId()
    {
      @Override
      public String getValue() {
        return value;
      }

      @Override
      public String toString() {
        return value;
      }
    };
  }
}
