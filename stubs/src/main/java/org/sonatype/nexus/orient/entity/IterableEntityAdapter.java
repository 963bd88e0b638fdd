// Stand-in for the host: maps entities to documents of one Orient class, and lists them all.
package org.sonatype.nexus.orient.entity;

import com.google.common.collect.Iterables;
import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.metadata.schema.OClass;
import com.orientechnologies.orient.core.metadata.schema.OSchema;
import com.orientechnologies.orient.core.record.impl.ODocument;

import org.sonatype.nexus.common.entity.AbstractEntity;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Subclasses define the class ({@link #defineType}) and copy fields between entity and document.
 */
public abstract class IterableEntityAdapter<T extends AbstractEntity>
{
  private final String typeName;

  protected IterableEntityAdapter(final String typeName) {
    this.typeName = checkNotNull(typeName);
  }

  public String getTypeName() {
    return typeName;
  }

  protected abstract T newEntity();

  protected abstract void readFields(ODocument document, T entity);

  protected abstract void writeFields(ODocument document, T entity);

  protected abstract void defineType(OClass type);

  /**
   * Creates the class (via {@link #defineType}) unless the database already has it.
   */
  public void register(final ODatabaseDocumentTx db) {
    OSchema schema = db.getMetadata().getSchema();
    if (!schema.existsClass(typeName)) {
      defineType(schema.createClass(typeName));
    }
  }

  /**
   * Stores the entity as a new document and attaches the entity to it.
   */
  public ODocument addEntity(final ODatabaseDocumentTx db, final T entity) {
    ODocument document = db.newInstance(typeName);
    writeFields(document, entity);
    document.save();
    entity.setEntityMetadata(new AttachedEntityMetadata(document));
    return document;
  }

  public Iterable<T> browse(final ODatabaseDocumentTx db) {
    return Iterables.transform(db.browseClass(typeName), this::readEntity);
  }

  /**
   * A new entity read from the document and attached to it.
   */
  public T readEntity(final ODocument document) {
    T entity = newEntity();
    readFields(document, entity);
    entity.setEntityMetadata(new AttachedEntityMetadata(document));
    return entity;
  }

  /**
   * Copies the entity's fields into the (existing) document, without saving it.
   */
  public void writeEntity(final ODocument document, final T entity) {
    writeFields(document, entity);
  }
}
