// Stand-in for the host: base class of Orient database upgrade steps.
package org.sonatype.nexus.orient;

import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.metadata.schema.OClass;

import java.util.function.BiConsumer;

import javax.inject.Provider;

/**
 * An upgrade step; the host runs {@link #apply()} at start in the order given by its upgrade annotations.
 */
public abstract class DatabaseUpgradeSupport
{
  public abstract void apply() throws Exception;

  /**
   * Runs the work with a session on the database and the named class; does nothing when the class does not exist.
   */
  protected void withDatabaseAndClass(
      final Provider<DatabaseInstance> databaseInstance,
      final String className,
      final BiConsumer<ODatabaseDocumentTx, OClass> work)
  {
    try (ODatabaseDocumentTx db = databaseInstance.get().connect()) {
      OClass type = db.getMetadata().getSchema().getClass(className);
      if (type != null) {
        work.accept(db, type);
      }
    }
  }
}
