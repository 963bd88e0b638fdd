// Stand-in for the host: deletes the documents whose properties equal the given values.
package org.sonatype.nexus.orient.entity.action;

import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.record.impl.ODocument;
import com.orientechnologies.orient.core.sql.query.OSQLSynchQuery;

import java.util.List;

import org.sonatype.nexus.orient.entity.IterableEntityAdapter;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

public class DeleteEntityByPropertyAction
{
  private final IterableEntityAdapter<?> adapter;

  private final String[] properties;

  public DeleteEntityByPropertyAction(final IterableEntityAdapter<?> adapter, final String... properties) {
    this.adapter = checkNotNull(adapter);
    checkArgument(properties.length > 0, "no property given");
    this.properties = properties;
  }

  /**
   * @return true when at least one document was deleted
   */
  public boolean execute(final ODatabaseDocumentTx db, final Object... values) {
    String where = String.join(" = ? AND ", properties) + " = ?";
    List<ODocument> documents =
        db.query(new OSQLSynchQuery<ODocument>("SELECT FROM " + adapter.getTypeName() + " WHERE " + where), values);
    documents.forEach(ODocument::delete);
    return !documents.isEmpty();
  }
}
