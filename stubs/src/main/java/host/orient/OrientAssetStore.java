// Stand-in for the host: direct access to the asset documents of the "component" Orient database.
package host.orient;

import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import com.orientechnologies.orient.core.db.record.OIdentifiable;
import com.orientechnologies.orient.core.id.ORecordId;
import com.orientechnologies.orient.core.index.OCompositeKey;
import com.orientechnologies.orient.core.index.OIndex;
import com.orientechnologies.orient.core.index.OIndexCursor;
import com.orientechnologies.orient.core.record.impl.ODocument;
import org.sonatype.nexus.common.entity.EntityId;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.AssetStore;

import static host.orient.AssetDocuments.ASSET;

@Named
@Singleton
public class OrientAssetStore
    implements AssetStore
{
  private final OrientDatabases databases;

  @Inject
  public OrientAssetStore(final OrientDatabases databases) {
    this.databases = databases;
  }

  /**
   * The index itself (not bound to a session), so that its cursor can be read across sessions.
   */
  @Nullable
  @Override
  public OIndex<?> getIndex(final String indexName) {
    return databases.getComponent().withSession(db -> {
      OIndex<?> index = db.getMetadata().getIndexManager().getIndex(indexName);
      return index == null ? null : index.getInternal();
    });
  }

  @Override
  public List<Entry<OCompositeKey, EntityId>> getNextPage(final OIndexCursor cursor, final int limit) {
    List<Entry<OCompositeKey, EntityId>> page = new ArrayList<>();
    Entry<Object, OIdentifiable> entry;
    while (page.size() < limit && (entry = cursor.nextEntry()) != null) {
      page.add(new SimpleImmutableEntry<>((OCompositeKey) entry.getKey(),
          AssetDocuments.entityId(entry.getValue().getIdentity())));
    }
    return page;
  }

  @Nullable
  @Override
  public Asset getById(final EntityId id) {
    return databases.getComponent().withSession(db -> {
      ODocument document = db.load(new ORecordId(id.getValue()));
      return document == null || !ASSET.equals(document.getClassName()) ? null : AssetDocuments.readAsset(document);
    });
  }
}
