/*
 * Tests the persistence of ReplicationIngestQueueManagerImpl: queues for named blob stores are
 * written under the temporary work directory, reloaded on the next start with their taken batches
 * still counted, and removed with their directory by deleteQueues. start builds a manager over the
 * temporary directory, sets a batch size of 2 and then starts it.
 */
package com.telralix.nexus.replication.internal;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.common.app.ApplicationDirectories;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.repository.replication.BlobEvent;
import org.sonatype.nexus.repository.replication.BlobEventType;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class QueueManagerSupportTest
{
  @TempDir
  Path work;

  private final EventManager eventManager = new EventManager()
  {
    public void register(final Object handler) { }

    public void unregister(final Object handler) { }

    public void post(final Object event) { }
  };

  private ReplicationIngestQueueManagerImpl start() throws Exception {
    ApplicationDirectories directories = path -> {
      File dir = work.resolve(path).toFile();
      dir.mkdirs();
      return dir;
    };
    // The directories stub maps a relative path into the temporary directory, creating it first.
    ReplicationIngestQueueManagerImpl manager = new ReplicationIngestQueueManagerImpl(directories, eventManager);
    manager.setMaxBatchSize(2);
    manager.start();
    return manager;
  }

  private static BlobEvent event(final String blobId) {
    return new BlobEvent().withBlobId(blobId).withAssetPath(blobId).withBlobEventType(BlobEventType.ADDED);
  }

  private static List<String> ids(final List<BlobEvent> events) {
    return events.stream().map(BlobEvent::getBlobId).toList();
  }

  @Test
  void queuesAndTheirInUseEntriesAreReloadedAtStartAndDeletedWithTheirDirectory() throws Exception {
    ReplicationIngestQueueManagerImpl manager = start();
    manager.addToQueue("store-a", event("a"));
    manager.addToQueue("store-a", event("b"));
    manager.addToQueue("store-a", event("c"));
    manager.addToQueue("store-b", event("d"));
    // With batch size 2, store-a's first batch is a and b, and c stays queued.
    assertEquals(List.of("a", "b"), ids(manager.takeNextBatch("store-a")));
    manager.stop();

    // A new manager on the same files reports store-a as 3, because the taken a and b are reloaded
    // with c.
    manager = start();
    assertEquals(Map.of("store-a", 3, "store-b", 1), manager.getQueueSizes());
    // The next batch holds only c; the reloaded a and b are not handed out in it.
    assertEquals(List.of("c"), ids(manager.takeNextBatch("store-a")));
    manager.removeInUse("store-a");
    // removeInUse drops the in-use entries, the reloaded a and b included, leaving store-a empty.
    assertEquals(0, manager.size("store-a"));
    // Both calls on an unknown queue return without throwing.
    manager.clearInUse("no-such-queue");
    manager.removeInUse("no-such-queue");

    manager.deleteQueues();
    assertEquals(Map.of(), manager.getQueueSizes());
    // deleteQueues removes the whole queue directory, not only its entries.
    assertFalse(Files.exists(work.resolve(ReplicationIngestQueueManagerImpl.REPLICATION_QUEUE_DIR)));
    manager.stop();
  }
}
