/*
 * Manages the outgoing replication queues under blobs/_replication, firing
 * ReplicationQueueItemAddedEvent when items are added. The batch size comes from the
 * nexus.replication.outputqueue.batchsize property and defaults to 100. Each queue identifier is
 * registered with the FileListingWatcher together with a consumer. When the watcher reports the
 * file listing removed, the consumer calls maybeNotify on that identifier's queue, so the added
 * event fires again if items remain. Registration happens at start, when the base class reports
 * in-use state removed, and through maybeStartWatching.
 */
package com.telralix.nexus.replication.internal;

import com.google.common.base.Preconditions;
import com.telralix.nexus.replication.FileListingWatcher;
import com.telralix.nexus.replication.ReplicationQueueManager;
import com.telralix.nexus.replication.events.ReplicationQueueItemAddedEvent;

import java.nio.file.Path;
import java.util.Map;
import java.util.function.Consumer;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.common.app.ApplicationDirectories;
import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.jmx.reflect.ManagedAttribute;
import org.sonatype.nexus.jmx.reflect.ManagedObject;

@Named(ReplicationQueueManagerImpl.QUEUE_TYPE)
@ManagedLifecycle(phase = ManagedLifecycle.Phase.SERVICES)
@ManagedObject
@Singleton
@FeatureFlag(name = "nexus.replication.v1.enabled")
public class ReplicationQueueManagerImpl
        extends QueueManagerSupport
        implements ReplicationQueueManager
{
    public static final String QUEUE_TYPE = "replicate";

    public static final String REPLICATION_QUEUE_DIR = "blobs/_replication";

    private final FileListingWatcher fileListingWatcher;

    /**
     * Fixed at construction; the placeholder falls back to 100 when the property is unset.
     */
    private final int maxBatchSize;

    @Inject
    public ReplicationQueueManagerImpl(ApplicationDirectories directories,
                                       EventManager eventManager,
                                       FileListingWatcher fileListingWatcher,
                                       @Named("${nexus.replication.outputqueue.batchsize:-100}")
                                       int maxBatchSize) {
        // The true flag differs from the ingest manager's false; its meaning lies in the
        // QueueManagerSupport base class.
        super(directories, eventManager, ReplicationQueueItemAddedEvent::new, true);
        this.fileListingWatcher = Preconditions.checkNotNull(fileListingWatcher);
        this.maxBatchSize = maxBatchSize;
    }

    @Override
    protected String getQueuePath() {
        return REPLICATION_QUEUE_DIR;
    }

    /**
     * Queues reloaded from disk are watched again, so events queued while a file listing waited are
     * listed once the copy tool removes it.
     */
    @Override
    protected void doStart() throws Exception {
        // Runs first so that getQueueSizes lists the queues the base class has loaded.
        super.doStart();
        getQueueSizes().keySet().forEach(this::maybeStartWatching);
    }

    @Override
    protected int getMaxBatchSize() {
        return maxBatchSize;
    }

    @Override
    protected void inUseRemoved(String identifier) {
        // Registers the identifier again, in the same way as maybeStartWatching.
        fileListingWatcher.addReplicationConnection(identifier, getConsumer(identifier));
    }

    @Override
    public void maybeStartWatching(String identifier) {
        fileListingWatcher.addReplicationConnection(identifier, getConsumer(identifier));
    }

    @ManagedAttribute
    @Override
    public Map<String, Integer> getQueueSizes() {
        return super.getQueueSizes();
    }

    private Consumer<Path> getConsumer(String identifier) {
        // The path argument is ignored; only the identifier captured here picks the queue.
        return (path) -> {
            log.debug("filelisting has been removed for replicationConnection {}, "
                            + "will generate new one if content available.",
                    identifier);
            // maybeNotify fires the added event only if the queue is not empty.
            getQueue(identifier).maybeNotify();
        };
    }

}
