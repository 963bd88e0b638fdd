/*
 * Listens asynchronously for events that add an item to a replication queue, and asks the file
 * listing generator to write a listing for the event's connection. A map from connection id to a
 * busy flag is shared by all concurrent deliveries. A delivery that finds the flag already set
 * returns at once, so at most one generation runs per connection.
 */
package com.telralix.nexus.replication.internal;

import com.google.common.base.Preconditions;
import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.replication.events.ReplicationQueueItemAddedEvent;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.common.event.EventAware;

@Named
@Singleton
@FeatureFlag(name = "nexus.replication.v1.enabled")
public class ReplicationQueueWatcher
  extends ComponentSupport
  implements EventAware, EventAware.Asynchronous
{
  private final FileListingGenerator fileListingGenerator;

  /**
   * Holds one flag per connection id, created on the first event for that id; entries are never
   * removed here.
   */
  private final ConcurrentMap<String, AtomicBoolean> replicationConnectionIdMap = new ConcurrentHashMap<>();

  @Inject
  public ReplicationQueueWatcher(
      final FileListingGenerator fileListingGenerator)
  {
    this.fileListingGenerator = Preconditions.checkNotNull(fileListingGenerator);
  }

  @Subscribe
  @AllowConcurrentEvents
  public void on(final ReplicationQueueItemAddedEvent event) {
    String replicationConnectionId = event.getReplicationConnectionId();
    // putIfAbsent returns the earlier value, so null means this call inserted the flag and it must
    // be fetched back from the map; otherwise the existing shared flag is used.
    AtomicBoolean generating = replicationConnectionIdMap.putIfAbsent(replicationConnectionId, new AtomicBoolean(false));
    if (generating == null) {
      generating = replicationConnectionIdMap.get(replicationConnectionId);
    }
    // only one file listing generation runs per connection at a time
    if (!generating.getAndSet(true)) {
        // An event that loses the race is dropped, not queued; only an event arriving after the
        // flag clears starts a new listing.
        try {
          log.debug("Received ReplicationQueueItemAddedEvent for replicationConnectionId {}, will start generating the file listing.", replicationConnectionId);
          fileListingGenerator.writeFile(replicationConnectionId);
        }
        catch (Exception e) {
          // Exceptions are logged rather than rethrown.
          log.error("Unexpected exception writing file listing", e);
        } finally {
          // Clearing in finally means a failed generation does not block later events for the same
          // connection.
          generating.set(false);
        }
    }
  }
}
