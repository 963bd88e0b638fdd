/*
 * Manages the ingest queues, kept under blobs/_replicationingest through the QueueManagerSupport
 * base class. When items are added, the base class fires ReplicationIngestQueueItemAddedEvent. The
 * batch size starts at 100 and can be changed through the protected setter. Queue sizes are
 * published as a JMX managed attribute.
 */
package com.telralix.nexus.replication.internal;

import com.telralix.nexus.replication.QueueManager;
import com.telralix.nexus.replication.events.ReplicationIngestQueueItemAddedEvent;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.common.app.ApplicationDirectories;
import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.jmx.reflect.ManagedAttribute;
import org.sonatype.nexus.jmx.reflect.ManagedObject;

@Named(ReplicationIngestQueueManagerImpl.QUEUE_TYPE)
@ManagedLifecycle(phase = ManagedLifecycle.Phase.SERVICES)
@ManagedObject
@Singleton
@FeatureFlag(name = "nexus.replication.v1.enabled")
public class ReplicationIngestQueueManagerImpl
        extends QueueManagerSupport
        implements QueueManager
{
    public static final String QUEUE_TYPE = "ingest";

    public static final String REPLICATION_QUEUE_DIR = "blobs/_replicationingest";

    private int maxBatchSize = 100;

    @Inject
    public ReplicationIngestQueueManagerImpl(ApplicationDirectories applicationDirectories,
                                             EventManager eventManager) {
        // Passes the ingest event's constructor as the factory used to create added-item events.
        super(applicationDirectories, eventManager, ReplicationIngestQueueItemAddedEvent::new, false);
    }

    @Override
    protected String getQueuePath() {
        return REPLICATION_QUEUE_DIR;
    }

    @Override
    protected int getMaxBatchSize(){
        // Returns the mutable field, so a value set through setMaxBatchSize applies to later batch
        // reads.
        return maxBatchSize;
    }

    protected void setMaxBatchSize(int maxBatchSize){
        this.maxBatchSize = maxBatchSize;
    }

    @ManagedAttribute
    @Override
    public Map<String, Integer> getQueueSizes() {
        return super.getQueueSizes();
    }
}
