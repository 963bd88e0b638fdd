// Stand-in for the host: runs work in an Orient transaction, optionally retrying on conflicts.
package org.sonatype.nexus.orient.transaction;

import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.exception.OConcurrentModificationException;

import java.util.function.Consumer;
import java.util.function.Function;

import javax.inject.Provider;

import org.sonatype.nexus.orient.DatabaseInstance;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Usage: {@code inTx(db).call(db -> ...)} or {@code inTxRetry(db).run(db -> ...)}. Each call opens a session,
 * begins a transaction, commits it when the work returns and rolls it back when the work throws.
 */
public final class OrientTransactional
{
  private static final int RETRY_LIMIT = 8;

  private final Provider<DatabaseInstance> databaseInstance;

  private final int attempts;

  private OrientTransactional(final Provider<DatabaseInstance> databaseInstance, final int attempts) {
    this.databaseInstance = checkNotNull(databaseInstance);
    this.attempts = attempts;
  }

  public static OrientTransactional inTx(final Provider<DatabaseInstance> databaseInstance) {
    return new OrientTransactional(databaseInstance, 1);
  }

  /**
   * As {@link #inTx} but repeats the whole transaction when it fails on a concurrent modification.
   */
  public static OrientTransactional inTxRetry(final Provider<DatabaseInstance> databaseInstance) {
    return new OrientTransactional(databaseInstance, RETRY_LIMIT);
  }

  public <T> T call(final Function<ODatabaseDocumentTx, T> work) {
    for (int attempt = 1; ; attempt++) {
      try (ODatabaseDocumentTx db = databaseInstance.get().connect()) {
        db.begin();
        try {
          T result = work.apply(db);
          db.commit();
          return result;
        }
        catch (RuntimeException | Error e) {
          if (db.getTransaction().isActive()) {
            db.rollback();
          }
          throw e;
        }
      }
      catch (OConcurrentModificationException e) {
        if (attempt >= attempts) {
          throw e;
        }
      }
    }
  }

  public void run(final Consumer<ODatabaseDocumentTx> work) {
    call(db -> {
      work.accept(db);
      return null;
    });
  }
}
