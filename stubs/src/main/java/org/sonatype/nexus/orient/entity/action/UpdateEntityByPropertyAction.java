// Stand-in for the host: updates the document whose properties equal the given values.
package org.sonatype.nexus.orient.entity.action;

import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.record.impl.ODocument;
import com.orientechnologies.orient.core.sql.query.OSQLSynchQuery;

import java.util.List;

import org.sonatype.nexus.common.entity.AbstractEntity;
import org.sonatype.nexus.orient.entity.AttachedEntityMetadata;
import org.sonatype.nexus.orient.entity.IterableEntityAdapter;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

public class UpdateEntityByPropertyAction<T extends AbstractEntity>
{
  private final IterableEntityAdapter<T> adapter;

  private final String[] properties;

  public UpdateEntityByPropertyAction(final IterableEntityAdapter<T> adapter, final String... properties) {
    this.adapter = checkNotNull(adapter);
    checkArgument(properties.length > 0, "no property given");
    this.properties = properties;
  }

  /**
   * Writes the entity into the first matching document and saves it.
   *
   * @return false when no document matches
   */
  public boolean execute(final ODatabaseDocumentTx db, final T entity, final Object... values) {
    String where = String.join(" = ? AND ", properties) + " = ?";
    List<ODocument> documents =
        db.query(new OSQLSynchQuery<ODocument>("SELECT FROM " + adapter.getTypeName() + " WHERE " + where), values);
    if (documents.isEmpty()) {
      return false;
    }
    ODocument document = documents.get(0);
    adapter.writeEntity(document, entity);
    document.save();
    entity.setEntityMetadata(new AttachedEntityMetadata(document));
    return true;
  }
}
