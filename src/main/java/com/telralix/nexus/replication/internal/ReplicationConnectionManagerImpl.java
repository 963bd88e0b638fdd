/*
 * Holds an in-memory copy of the stored replication connections, indexed by name and by id, in
 * front of ReplicationConnectionStore. doStart loads every stored connection into both maps.
 * create, update and delete write to the store first and mirror the change in the maps only after
 * the store call returns, so reads never touch the store. Listing and mutating methods are guarded
 * to STARTED. getById, getByName and getSourceRepositories are not guarded and find nothing before
 * start.
 */
package com.telralix.nexus.replication.internal;

import com.telralix.nexus.replication.ReplicationConnectionManager;
import com.telralix.nexus.replication.ReplicationConnectionStore;
import com.telralix.nexus.replication.ReplicationDuplicateException;
import com.telralix.nexus.replication.db.model.ReplicationConnection;
import com.telralix.nexus.replication.internal.tasks.ReplicationBackfillQueueTaskManager;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.stateguard.Guarded;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;

@Named
@Singleton
@ManagedLifecycle(phase = ManagedLifecycle.Phase.SERVICES)
@FeatureFlag(name = "nexus.replication.v1.enabled")
public class ReplicationConnectionManagerImpl
        extends StateGuardLifecycleSupport
        implements ReplicationConnectionManager
{
    private final ReplicationConnectionStore replicationConnectionStore;

    /**
     * Both maps hold the same connection objects, one keyed by name and one by id.
     */
    private final Map<String, ReplicationConnection> byName = new ConcurrentHashMap<>();

    private final Map<String, ReplicationConnection> byId = new ConcurrentHashMap<>();

    private final ReplicationBackfillQueueTaskManager replicationBackfillQueueTaskManager;

    @Inject
    public ReplicationConnectionManagerImpl(ReplicationConnectionStore replicationConnectionStore,
                                            ReplicationBackfillQueueTaskManager replicationBackfillQueueTaskManager) {
        this.replicationConnectionStore = Objects.requireNonNull(replicationConnectionStore);
        this.replicationBackfillQueueTaskManager = Objects.requireNonNull(replicationBackfillQueueTaskManager);
    }

    @Override
    protected void doStart() throws Exception {
        super.doStart();
        // If two stored connections share a name, only the one listed later stays in byName.
        replicationConnectionStore.list().forEach(con -> {
            byName.put(con.getName(), con);
            byId.put(con.getId(), con);
        });
    }

    @Override
    @Guarded(by = "STARTED")
    public Collection<ReplicationConnection> list() {
        // Returns the map's live values view, so later creates and deletes show through it.
        return byName.values();
    }

    @Override
    @Guarded(by = "STARTED")
    public Collection<ReplicationConnection> listBySourceRepository(String source) {
        Objects.requireNonNull(source);
        // The filter calls source.equals, so connections with no source repository name are
        // skipped rather than failing.
        return byName.values().stream()
                .filter(connection -> source.equals(connection.getSourceRepositoryName()))
                .collect(Collectors.toList());
    }

    @Override
    @Guarded(by = "STARTED")
    public void create(ReplicationConnection connection) throws ReplicationDuplicateException {
        Objects.requireNonNull(connection);
        Objects.requireNonNull(connection.getName());
        Objects.requireNonNull(connection.getId());

        replicationConnectionStore.create(connection);
        // The instance is detached after being stored and is then cached as is.
        replicationConnectionStore.detach(connection);

        byName.put(connection.getName(), connection);
        byId.put(connection.getId(), connection);

        // The backfill is queued only once the connection is stored and listed here, where its task
        // looks for it; a duplicate throws first and queues nothing.
        if (connection.isIncludeExistingContent()) {
            replicationBackfillQueueTaskManager.backfillRepository(connection.getSourceRepositoryName());
        }
    }

    @Override
    @Guarded(by = "STARTED")
    public void update(ReplicationConnection update) {
        Objects.requireNonNull(update);

        replicationConnectionStore.update(update);
        replicationConnectionStore.detach(update);

        // Example of a rename: connection id c1 changes from name "a" to "b". The put adds key
        // "b". The removeIf below drops key "a" because its value has id c1 and its key is not
        // "b".
        byName.put(update.getName(), update);
        // a renamed connection leaves no entry under its old name
        byName.entrySet().removeIf(entry -> entry.getValue().getId().equals(update.getId())
                && !entry.getKey().equals(update.getName()));
        byId.put(update.getId(), update);
    }

    @Override
    @Guarded(by = "STARTED")
    public boolean delete(String connectionId) {
        Objects.requireNonNull(connectionId);

        // The maps change only when the store reports a deletion. An unknown id returns false and
        // leaves both maps untouched.
        if (replicationConnectionStore.delete(connectionId)) {
            ReplicationConnection removed = byId.remove(connectionId);
            // The null check covers an id the store deleted but the cache never held.
            if (removed != null) {
                byName.remove(removed.getName());
            }
            return true;
        }

        return false;
    }

    @Override
    public ReplicationConnection newReplicationConnection() {
        // The new instance is not cached until it is passed to create.
        return replicationConnectionStore.newReplicationConnection();
    }

    @Override
    public Optional<ReplicationConnection> getById(String id) {
        return Optional.ofNullable(byId.get(id));
    }

    @Override
    public Optional<ReplicationConnection> getByName(String name) {
        return Optional.ofNullable(byName.get(name));
    }

    @Override
    public List<String> getSourceRepositories() {
        // Null names are dropped and duplicates collapsed. For example, two connections from
        // "maven-releases" plus one with no source yield just ["maven-releases"].
        return byName.values().stream()
                .map(ReplicationConnection::getSourceRepositoryName)
                .filter(Objects::nonNull)
                .distinct()
                .collect(Collectors.toList());
    }
}
