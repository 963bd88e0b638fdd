/*
 * Deletes all replication state when replication is turned off. It first collects the connections,
 * the target repositories and the source blob stores found through those connections. It then
 * removes the file listings and lock files of those blob stores, the sync logs on the source and
 * target sides, and the connections themselves. Last, it deletes the queues of both the replicate
 * and the ingest queue managers. Each step delegates to ReplicationService or to a QueueManager.
 */
package com.telralix.nexus.replication.internal;

import com.telralix.nexus.replication.QueueManager;
import com.telralix.nexus.replication.ReplicationConnectionManager;
import com.telralix.nexus.replication.db.model.ReplicationConnection;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.repository.Repository;

@Named
@FeatureFlag(name = "nexus.replication.v1.enabled")
public class ReplicationCleanup
        extends ComponentSupport
{
    private final ReplicationService replicationService;

    private final ReplicationConnectionManager replicationConnectionManager;

    /**
     * Injected by qualifier: the "replicate" manager here and the "ingest" manager below.
     */
    private final QueueManager replicationQueueManager;

    private final QueueManager ingestQueueManager;

    @Inject
    public ReplicationCleanup(
            final ReplicationService replicationService,
            final ReplicationConnectionManager replicationConnectionManager,
            @Named(ReplicationQueueManagerImpl.QUEUE_TYPE) final QueueManager replicationQueueManager,
            @Named(ReplicationIngestQueueManagerImpl.QUEUE_TYPE) final QueueManager ingestQueueManager)
    {
        this.replicationService = Objects.requireNonNull(replicationService);
        this.replicationConnectionManager = Objects.requireNonNull(replicationConnectionManager);
        this.replicationQueueManager = Objects.requireNonNull(replicationQueueManager);
        this.ingestQueueManager = Objects.requireNonNull(ingestQueueManager);
    }

    public void run() {
        log.info("Replication disabled - cleaning up replication artifacts");

        // All three collections are gathered before anything is deleted, because every later step
        // works from them.
        Collection<ReplicationConnection> connections = replicationConnectionManager.list();
        List<Repository> targetRepositories = replicationService.getTargetRepositories();
        Set<BlobStore> sourceBlobStores = replicationService.getSourceBlobStores(connections);

        // The steps run in sequence with no handling, so an exception from any delete skips all
        // steps after it, including the queue removal.
        cleanupFileListings(sourceBlobStores);
        cleanupLockFiles(sourceBlobStores);
        cleanupSourceSyncLogs(connections);
        cleanupTargetSyncLogs(targetRepositories);
        // Connections are deleted after the blob stores and sync logs derived from them have been
        // cleaned.
        cleanupConnections(connections);
        cleanupQueues();

        log.info("Finished cleaning up replication artifacts");
    }

    /**
     * Deletes the given ReplicationConnections.
     */
    private void cleanupConnections(Collection<ReplicationConnection> connections) {
        log.info("Cleaning up replication connections");
        // Each connection is deleted through the service, one at a time.
        connections.forEach(replicationService::deleteConnection);
    }

    /**
     * Deletes the FileListing records for the blob stores that are source to a replication connection
     */
    private void cleanupFileListings(Set<BlobStore> sourceBlobStores) {
        log.info("Cleaning up replication file listings");
        // The set means each blob store's listing is deleted once, even when several connections
        // share it as source.
        sourceBlobStores.forEach(replicationService::deleteFileListing);
    }

    /**
     * Deletes the lock files for the source blob stores
     */
    private void cleanupLockFiles(Set<BlobStore> sourceBlobStores) {
        log.info("Cleaning up replication lock files");
        sourceBlobStores.forEach(replicationService::deleteLockFile);
    }

    /**
     * Delete sync logs for the source side of the given connections
     */
    private void cleanupSourceSyncLogs(Collection<ReplicationConnection> connections) {
        log.info("Cleaning up sync_logs");
        connections.forEach(replicationService::deleteSourceSyncLogs);
    }

    /**
     * Delete sync logs for the target repositories
     */
    private void cleanupTargetSyncLogs(List<Repository> targetRepositories) {
        log.info("Cleaning up sync_logs");
        targetRepositories.forEach(replicationService::deleteTargetSyncLogs);
    }

    /**
     * Delete the replication and ingest queues
     */
    private void cleanupQueues() {
        log.info("Cleaning up replication queues");
        // Both managers are cleared, so no queued replicate or ingest events survive the cleanup.
        replicationQueueManager.deleteQueues();
        ingestQueueManager.deleteQueues();
    }
}
