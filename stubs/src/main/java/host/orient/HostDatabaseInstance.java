// Stand-in for the host: one embedded Orient database (plocal) with a session pool.
package host.orient;

import java.io.File;
import java.util.function.Function;

import com.orientechnologies.orient.core.Orient;
import com.orientechnologies.orient.core.db.ODatabaseDocumentInternal;
import com.orientechnologies.orient.core.db.ODatabaseRecordThreadLocal;
import com.orientechnologies.orient.core.db.OPartitionedDatabasePool;
import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.exception.OConcurrentModificationException;
import com.orientechnologies.orient.core.storage.ORecordDuplicatedException;
import com.orientechnologies.orient.core.storage.OStorage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.orient.DatabaseInstance;

import static com.google.common.base.Preconditions.checkState;

/**
 * The database {@code plocal:<directory>/<name>}; Orient registers storages by their last path element, so only one
 * open database of a name can exist per JVM.
 */
public class HostDatabaseInstance
    implements DatabaseInstance
{
  private static final Logger log = LoggerFactory.getLogger(HostDatabaseInstance.class);

  private static final String USER = "admin";

  /**
   * Sessions per pool partition; Orient's default (the number of processors) fails callers beyond it.
   */
  private static final int PARTITION_SIZE = 1000;

  private final String name;

  private final String url;

  private volatile OPartitionedDatabasePool pool;

  private boolean created;

  public HostDatabaseInstance(final File directory, final String name) {
    this.name = name;
    this.url = "plocal:" + new File(directory, name).getAbsolutePath();
  }

  /**
   * Whether {@link #open} created the database (it did not exist before).
   */
  public boolean isCreated() {
    return created;
  }

  public synchronized void open() {
    OStorage registered = Orient.instance().getStorage(name);
    if (registered != null && !registered.getURL().equals(url)) {
      checkState(registered.isClosed(), "Orient database %s is already open at %s", name, registered.getURL());
      Orient.instance().unregisterStorage(registered);
    }
    ODatabaseDocumentTx db = new ODatabaseDocumentTx(url);
    created = !db.exists();
    if (created) {
      db.create();
    }
    else {
      db.open(USER, USER);
    }
    db.close();
    pool = new OPartitionedDatabasePool(url, USER, USER, PARTITION_SIZE, -1);
    log.info("Opened Orient database {} ({})", url, created ? "created" : "existing");
  }

  /**
   * Closes the pool and the storage, and forgets the storage so that the name can be opened again.
   */
  public synchronized void close() {
    if (pool == null) {
      return;
    }
    pool.close();
    pool = null;
    OStorage storage = Orient.instance().getStorage(name);
    if (storage != null && storage.getURL().equals(url)) {
      storage.close(true, false);
      Orient.instance().unregisterStorage(storage);
    }
    log.info("Closed Orient database {}", url);
  }

  @Override
  public ODatabaseDocumentTx connect() {
    OPartitionedDatabasePool current = pool;
    checkState(current != null, "Orient database %s is not open", name);
    return current.acquire();
  }

  /**
   * Runs the work with the session already active on the calling thread if it is on this database (e.g. inside a
   * {@code StorageTx}), else with a new session, after which the thread's previous session is active again.
   */
  <T> T withSession(final Function<ODatabaseDocumentTx, T> work) {
    ODatabaseDocumentInternal previous = ODatabaseRecordThreadLocal.instance().getIfDefined();
    if (previous instanceof ODatabaseDocumentTx && !previous.isClosed() && url.equals(previous.getURL())) {
      return work.apply((ODatabaseDocumentTx) previous);
    }
    try (ODatabaseDocumentTx db = connect()) {
      return work.apply(db);
    }
    finally {
      if (previous != null && !previous.isClosed()) {
        previous.activateOnCurrentThread();
      }
    }
  }

  /**
   * Runs the work in a transaction on a new session, repeating it (up to 8 times) when the commit fails on a
   * concurrent change or a duplicate key; afterwards the thread's previous session is active again.
   */
  <T> T inTx(final Function<ODatabaseDocumentTx, T> work) {
    ODatabaseDocumentInternal previous = ODatabaseRecordThreadLocal.instance().getIfDefined();
    try {
      for (int attempt = 1; ; attempt++) {
        try (ODatabaseDocumentTx db = connect()) {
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
        catch (OConcurrentModificationException | ORecordDuplicatedException e) {
          if (attempt >= 8) {
            throw e;
          }
        }
      }
    }
    finally {
      if (previous != null && !previous.isClosed()) {
        previous.activateOnCurrentThread();
      }
    }
  }
}
