/*
 * Orient-backed connection store on the "config" database, started in the SCHEMAS lifecycle phase,
 * where doStart registers the entity adapter. Public data operations are guarded to the STARTED
 * state. list runs in inTx, while create, update and delete run in inTxRetry. Each audit event is
 * posted only after its transaction call returns. Callers must pass ReplicationConnectionEntity
 * instances, such as those from newReplicationConnection, because writes and detach cast to that
 * type.
 */
package com.telralix.nexus.replication.internal.db.orient;

import com.google.common.collect.ImmutableList;
import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.storage.ORecordDuplicatedException;
import com.telralix.nexus.replication.ReplicationConnectionStore;
import com.telralix.nexus.replication.ReplicationDuplicateException;
import com.telralix.nexus.replication.db.model.ReplicationConnection;
import com.telralix.nexus.replication.internal.audit.ReplicationConfigurationCreatedEvent;
import com.telralix.nexus.replication.internal.audit.ReplicationConfigurationDeletedEvent;
import com.telralix.nexus.replication.internal.audit.ReplicationConfigurationUpdatedEvent;

import java.util.List;

import javax.annotation.Priority;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.common.stateguard.Guarded;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;
import org.sonatype.nexus.orient.DatabaseInstance;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.sonatype.nexus.common.app.ManagedLifecycle.Phase.SCHEMAS;
import static org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport.State.STARTED;
import static org.sonatype.nexus.orient.transaction.OrientTransactional.inTx;
import static org.sonatype.nexus.orient.transaction.OrientTransactional.inTxRetry;

/**
 * Orient {@link ReplicationConnection} {@link ReplicationConnectionStore store}.
 */
@Named(OrientReplicationConnectionStore.NAME)
@Priority(Integer.MAX_VALUE)
@Singleton
@ManagedLifecycle(phase = SCHEMAS)
public class OrientReplicationConnectionStore
    extends StateGuardLifecycleSupport
    implements ReplicationConnectionStore
{
  public static final String NAME = "orientReplicationConnectionStore";

  private final OrientReplicationConnectionEntityAdapter adapter;

  /**
   * A Provider, so the database instance is looked up when a connection is needed rather than at
   * construction.
   */
  private final Provider<DatabaseInstance> database;

  private final EventManager eventManager;

  @Inject
  public OrientReplicationConnectionStore(
      final OrientReplicationConnectionEntityAdapter adapter,
      final @Named("config") Provider<DatabaseInstance> database,
      final EventManager eventManager)
  {
    this.adapter = checkNotNull(adapter);
    this.database = checkNotNull(database);
    this.eventManager = checkNotNull(eventManager);
  }

  @Override
  protected void doStart() throws Exception {
    super.doStart();

    // The adapter is registered over a short-lived connection that try-with-resources closes.
    // Registration must finish before any guarded call uses the adapter.
    try (ODatabaseDocumentTx db = database.get().connect()) {
      adapter.register(db);
    }
  }

  @Override
  public ReplicationConnection newReplicationConnection() {
    // Returns the entity type so the casts in create, update and detach succeed on connections
    // made here.
    return new ReplicationConnectionEntity();
  }

  @Override
  @Guarded(by = STARTED)
  public List<ReplicationConnection> list() {
    // The browse results are copied into an ImmutableList inside the transaction, so the returned
    // list does not depend on the database connection after the call.
    return inTx(database).call(db -> ImmutableList.copyOf(adapter.browse(db)));
  }

  @Override
  @Guarded(by = STARTED)
  public void create(ReplicationConnection replicationConnection) throws ReplicationDuplicateException {
    checkNotNull(replicationConnection);

    try {
      // A duplicate name from the unique index surfaces here as ORecordDuplicatedException and
      // becomes ReplicationDuplicateException. The created event is then never posted.
      inTxRetry(database).run(db -> adapter.addEntity(db, cast(replicationConnection)));
    }
    catch (ORecordDuplicatedException e) {
      throw new ReplicationDuplicateException(e);
    }
    eventManager.post(new ReplicationConfigurationCreatedEvent(replicationConnection));
  }

  @Override
  @Guarded(by = STARTED)
  public void update(final ReplicationConnection configuration) {
    checkNotNull(configuration);

    // The adapter's boolean result is discarded, so the updated event is posted even when no
    // record with this name matched.
    inTxRetry(database).run(db -> adapter.update(db, cast(configuration)));

    eventManager.post(new ReplicationConfigurationUpdatedEvent(configuration));
  }

  @Override
  @Guarded(by = STARTED)
  public boolean delete(final String id) {
    checkNotNull(id);

    // This is false when no record has the id, and only a true result leads to the deleted event.
    boolean deleteSuccessful = inTxRetry(database).call(db -> adapter.delete(db, id));
    if (deleteSuccessful) {
      eventManager.post(new ReplicationConfigurationDeletedEvent(id));
    }
    return deleteSuccessful;
  }

  /**
   * Any other ReplicationConnection implementation, such as the datastore's
   * ReplicationConnectionImpl, fails here with ClassCastException.
   */
  private ReplicationConnectionEntity cast(final ReplicationConnection replicationConnection) {
    return (ReplicationConnectionEntity) replicationConnection;
  }

  @Override
  public void detach(final ReplicationConnection con) {
    // Setting the entity metadata to null drops the entity's tie to its stored Orient record.
    cast(con).setEntityMetadata(null);
  }
}
