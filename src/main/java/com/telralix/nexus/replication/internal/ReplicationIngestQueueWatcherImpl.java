/*
 * Starts ingestion for each blob store in response to ingest-queue events, and listens only while
 * started. Each event flips that blob store's AtomicBoolean from false to true. Only when it was
 * false does the watcher submit BlobStoreIngester.execute on the ingester executor, passing the
 * same flag. Events that find the flag already true submit nothing, so a blob store gets no second
 * task until the flag is false again.
 */
package com.telralix.nexus.replication.internal;

import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.replication.events.ReplicationIngestQueueItemAddedEvent;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;

@Named("replicationIngestQueueWatcher")
@Singleton
@ManagedLifecycle(phase = ManagedLifecycle.Phase.SERVICES)
@FeatureFlag(name = "nexus.replication.v1.enabled")
public class ReplicationIngestQueueWatcherImpl
        extends StateGuardLifecycleSupport
        implements EventAware.Asynchronous
{
    private final BlobStoreIngester blobStoreIngester;

    /**
     * One flag per blob store name. Entries are added on first use and never removed.
     */
    private final ConcurrentMap<String, AtomicBoolean> blobStoreStatusMap = new ConcurrentHashMap<>();

    private final ExecutorServiceUtil executorServiceUtil;

    private final EventManager eventManager;

    @Inject
    public ReplicationIngestQueueWatcherImpl(BlobStoreIngester blobStoreIngester,
                                      ExecutorServiceUtil executorServiceUtil,
                                      EventManager eventManager){
        this.blobStoreIngester = Objects.requireNonNull(blobStoreIngester);
        this.executorServiceUtil = Objects.requireNonNull(executorServiceUtil);
        this.eventManager = Objects.requireNonNull(eventManager);
    }

    @Override
    protected void doStart() {
        // Registering on start and unregistering on stop means events are received only between
        // the two.
        eventManager.register(this);
    }

    @Override
    protected void doStop() {
        eventManager.unregister(this);
    }

    @Subscribe
    @AllowConcurrentEvents
    public void on(ReplicationIngestQueueItemAddedEvent event) {
        String blobstore = event.getBlobstore();
        AtomicBoolean status = getStatusBoolean(blobstore);
        // getAndSet is atomic: if two events for one blob store arrive together, only the one that
        // reads false submits a task.
        if(!status.getAndSet(true)) {
            log.debug("Received ReplicationIngestQueueItemAddedEvent for blobstore {}, will start ingesting",
                    blobstore);
            executorServiceUtil.getIngesterExecutorService().submit(() -> {
                // The ingester receives the flag object itself, so it is the only shared state
                // between this watcher and the running task.
                blobStoreIngester.execute(blobstore, status);
            });
        }
    }

    private AtomicBoolean getStatusBoolean(String blobstore){
        // putIfAbsent returns null when the new flag was inserted, and then the inserted flag is
        // read back from the map.
        AtomicBoolean status = blobStoreStatusMap.putIfAbsent(blobstore, new AtomicBoolean(false));
        if(status == null){
            status = blobStoreStatusMap.get(blobstore);
        }
        return status;
    }
}
