/*
 * Persists replication connections through the datastore DAO and posts a created, updated or
 * deleted audit event after each change. ConfigStoreSupport supplies the DAO session, and the
 * @Transactional methods run inside it. A duplicate key on create becomes
 * ReplicationDuplicateException and no event is posted. Delete posts its event only when a row was
 * actually removed.
 */
package com.telralix.nexus.replication.internal.db.datastore;

import com.telralix.nexus.replication.ReplicationConnectionStore;
import com.telralix.nexus.replication.ReplicationDuplicateException;
import com.telralix.nexus.replication.db.datastore.ReplicationConnectionDAO;
import com.telralix.nexus.replication.db.model.ReplicationConnection;
import com.telralix.nexus.replication.db.model.ReplicationConnectionImpl;
import com.telralix.nexus.replication.internal.audit.ReplicationConfigurationCreatedEvent;
import com.telralix.nexus.replication.internal.audit.ReplicationConfigurationDeletedEvent;
import com.telralix.nexus.replication.internal.audit.ReplicationConfigurationUpdatedEvent;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.datastore.ConfigStoreSupport;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.sonatype.nexus.datastore.api.DuplicateKeyException;
import org.sonatype.nexus.transaction.Transactional;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * {@link ReplicationConnection} {@link ConfigStoreSupport config store}.
 */
@Named
public class ReplicationConnectionStoreImpl
    extends ConfigStoreSupport<ReplicationConnectionDAO>
    implements ReplicationConnectionStore
{
  private final EventManager eventManager;

  @Inject
  public ReplicationConnectionStoreImpl(
      final DataSessionSupplier sessionSupplier,
      final EventManager eventManager)
  {
    super(sessionSupplier);
    this.eventManager = checkNotNull(eventManager);
  }

  @Override
  public ReplicationConnection newReplicationConnection() {
    return new ReplicationConnectionImpl();
  }

  @Override
  @Transactional
  public List<ReplicationConnection> list() {
    // Copying into a new ArrayList gives the caller its own list, typed as ReplicationConnection.
    return new ArrayList<>(dao().list());
  }

  @Override
  @Transactional
  public void create(ReplicationConnection replicationConnection)
      throws ReplicationDuplicateException
  {
    try {
      dao().create(replicationConnection);
    }
    catch (DuplicateKeyException e) {
      // Translating the datastore exception keeps the ReplicationConnectionStore contract
      // backend-neutral. The Orient store maps ORecordDuplicatedException to the same exception,
      // so callers handle one type for both stores.
      throw new ReplicationDuplicateException(e);
    }

    // The created event is posted last, only after the row exists.
    eventManager.post(new ReplicationConfigurationCreatedEvent(replicationConnection));
  }

  @Override
  @Transactional
  public void update(ReplicationConnection replicationConnection) {
    // An update never queues a backfill, even if include existing content was just switched on;
    // only the connection manager's create queues one.
    dao().update(replicationConnection);

    // Unlike delete, the updated event is posted whatever the DAO update did, because its result
    // is not checked here.
    eventManager.post(new ReplicationConfigurationUpdatedEvent(replicationConnection));
  }

  @Override
  @Transactional
  public boolean delete(String id) {
    // This is false when no connection has the given id. In that case no deleted event is posted
    // and the caller sees false.
    boolean deleteSuccessful = dao().delete(id);
    if (deleteSuccessful) {
      eventManager.post(new ReplicationConfigurationDeletedEvent(id));
    }
    return deleteSuccessful;
  }

  /**
   * The Orient store clears entity metadata in detach, but this store keeps no such state on the
   * connection.
   */
  @Override
  public void detach(final ReplicationConnection con) {
    // NOOP
  }
}
